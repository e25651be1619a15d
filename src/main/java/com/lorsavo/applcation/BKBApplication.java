/*
 * Sets up process-wide state once in onCreate: the server root read from preferences, the HTTP
 * reply handler, the crash handler, the heartbeat service and the push SDK, whose messages are
 * reposted as EventBus events. ReplyHandler turns each response body into the callback's type,
 * throwing HttpException for a non-success status and TokenException for the login-expired errno.
 * The static preference helpers all go through the context stored in onCreate, so they depend on
 * onCreate having run first.
 */
package com.lorsavo.applcation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.ToastUtils;
import com.chanlaituan.mall.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestHandler;
import com.hjq.http.exception.HttpException;
import com.igexin.sdk.PushManager;
import com.lorsavo.CrashHandler;
import com.lorsavo.HeartService;
import com.lorsavo.http.exception.TokenException;
import com.lorsavo.model.event.PushMessageEvent;

import java.lang.reflect.Type;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * The app: server address, reply parsing, crash restart, the heartbeat service and the shared
 * "userInfo" preferences that every screen reads.
 */
public class BKBApplication extends Application {
    /** errno with which the server answers a missing or expired login. */
    public static final int ERRNO_LOGIN_EXPIRED = 401;
    /**
     * BluetoothAction passes this request code when it asks for location permission before a
     * device search.
     */
    public static final int QEQUEST_CODE_OF_BLUETOOTH = 1001;
    public static Context context;
    public static Handler handler;
    public static String WEB_ROOT;
    private static BKBApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        // Read once here and handed to EasyConfig, so a new "base_url" saved later is not picked
        // up by this call during the current process.
        WEB_ROOT = prefs().getString("base_url", getString(R.string.default_base_url));
        EasyConfig.getInstance().setServer(WEB_ROOT).setHandler(new ReplyHandler());
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        startService(new Intent(this, HeartService.class));
        PushManager.getInstance().initialize(this, new PushManager.Receiver() {
            @Override
            public void onReceiveClientId(String clientId) {
                // The push client id is stored under "CID" in the same preferences as everything
                // else.
                save("CID", clientId);
            }

            @Override
            public void onReceiveMessage(String payload) {
                // The payload must be a JSON object, or getAsJsonObject throws; missing or null
                // keys reach the event as "" through text().
                JsonObject message = JsonParser.parseString(payload).getAsJsonObject();
                EventBus.getDefault().post(new PushMessageEvent(text(message, "type"), text(message, "data"), text(message, "mess")));
            }
        });
    }

    private static String text(JsonObject object, String key) {
        // For example, {"type":null} gives "" for "type", while {"type":2} gives "2".
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    /** Turns each JSON reply into the callback's type; "login expired" becomes TokenException. */
    static class ReplyHandler implements IRequestHandler {
        private final Gson gson = new Gson();

        @Override
        public Object requestSucceed(Response response, Type type) throws Exception {
            // string() consumes the body, so it is read once here and reused both for parsing and
            // for String callbacks.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new HttpException("HTTP " + response.code());
            }
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                if (object.has("errno") && object.get("errno").getAsInt() == ERRNO_LOGIN_EXPIRED) {
                    throw new TokenException(object.has("errmsg") ? object.get("errmsg").getAsString() : null);
                }
            }
            // String callbacks get the raw body; any other type is mapped by Gson from the tree
            // already parsed.
            return type == String.class ? body : gson.fromJson(json, type);
        }

        @Override
        public Exception requestFail(Exception e) {
            // Failures are passed to the caller unchanged.
            return e;
        }
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    public static BKBApplication getInstance() {
        return instance;
    }

    public static String get(String key) {
        return prefs().getString(key, "");
    }

    public static void save(String key, String value) {
        // commit writes synchronously, so the value is stored by the time save returns.
        prefs().edit().putString(key, value).commit();
    }

    public static void save(String key, Integer value) {
        // A null Integer is stored as the text "null", which getShopId and getShopName then treat
        // as unset.
        save(key, String.valueOf(value));
    }

    public static void remove(String key) {
        prefs().edit().remove(key).commit();
    }

    public static void showToast(String msg) {
        handler.post(() -> ToastUtils.showShort(msg));
    }

    /** The saved shop id; a blank or "null" value gives "0", as in AbstractActivity. */
    public static String getShopId() {
        String shopId = get("shopId");
        // For example, "null", "" and "  " all give "0", while "12" is returned as is.
        return "null".equals(shopId) || shopId.trim().isEmpty() ? "0" : shopId;
    }

    public static String getShopName() {
        String shopName = get("shopName");
        return "null".equals(shopName) || shopName.trim().isEmpty() ? "" : shopName;
    }

    /** The accounts that signed in here, as a comma list. */
    public static String getAccount() {
        return get("accounts");
    }

    public static void saveAccount(String account) {
        String accounts = getAccount();
        // Appends without checking for repeats: saving "a" and then "a" gives "a,a".
        save("accounts", accounts.isEmpty() ? account : accounts + "," + account);
    }

    public static void clearAccount() {
        remove("accounts");
    }
}
