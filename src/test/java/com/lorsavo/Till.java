package com.lorsavo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chanlaituan.mall.R;
import com.lorsavo.mts.CashierActivity;
import com.lorsavo.mts.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: plays the user and the device around the app's own classes. */
public final class Till {
    public static final String USER = "13800000001";
    public static final String PASSWORD = "123456";

    private Till() {
    }

    /** Runs the main looper until the condition holds (replies come from OkHttp threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 10 s");
    }

    /** Opens the login screen and points the app at the server through its URL setting. */
    public static LoginActivity openLogin(ShopServer server) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_baseurl)).setText(server.url());
        login.findViewById(R.id.bt_setting_url).performClick();
        return login;
    }

    /** Signs in with the given account and returns the cashier screen it opens. */
    public static CashierActivity signIn(ShopServer server) {
        LoginActivity login = openLogin(server);
        login.etUser.setText(USER);
        login.etPwd.setText(PASSWORD);
        login.btnLogin.performClick();
        Intent next = nextStarted(login, CashierActivity.class);
        return Robolectric.buildActivity(CashierActivity.class, next).setup().get();
    }

    public static Intent nextStarted(Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A scan gun types the code into the window and ends with Enter. */
    public static void scan(Activity activity, String code) {
        for (char c : (code + "\n").toCharArray()) {
            int keyCode = c == '\n' ? KeyEvent.KEYCODE_ENTER : Character.isDigit(c)
                    ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + Character.toLowerCase(c) - 'a';
            int meta = Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON : 0;
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The latest toast's text (blankj's ToastUtils uses its own view). */
    public static String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return "";
        }
        View view = ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) view.findViewById(android.R.id.message)).getText().toString();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
