/*
 * Robolectric tests drive LoginActivity against a ShopServer that is started on a free local port
 * before each test and stopped after it. They check several things: the app starts HeartService
 * and, on a restart, uses the saved server address; the URL setting sends requests to a new
 * server; the password number pad signs in and stores the session in BKBApplication and the HTTP
 * headers; refused entries never open CashierActivity; and the account history popup fills and
 * clears the user name. Till provides the shared steps for pressing pad keys, polling, and reading
 * dialogs and toasts.
 */
package com.lorsavo.mts;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.chanlaituan.mall.R;
import com.hjq.http.EasyConfig;
import com.lorsavo.HeartService;
import com.lorsavo.Till;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.util.OkHttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private ShopServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS choose a free port, so tests read the real address back through
        // server.url() instead of assuming one.
        server = ShopServer.start("127.0.0.1", 0);
        Till.numberPadReady();
    }

    @After
    public void tearDown() {
        // This runs even when a test fails, so the next setUp can start a fresh server.
        server.stop();
    }

    /** Taps the password field and presses the pad's keys: each digit, then the named keys (OK, Del, Close). */
    private static Dialog pad(LoginActivity login, String digits, String... keys) {
        // Clicking the password field opens the pad. Its dialog is captured before any key is
        // pressed so callers can later compare it with Till.latestDialog() and tell whether a
        // request dialog followed.
        login.etPwd.performClick();
        Dialog pad = Till.latestDialog();
        Till.pad(digits, keys);
        return pad;
    }

    /** J01: the next start of the app uses the saved server; the login screen then syncs its account history from it (J04). */
    @Test
    public void appStartsOnTheSavedServer() {
        Application app = RuntimeEnvironment.getApplication();
        // The start recorded here comes from the application's first onCreate, which runs before
        // this test calls onCreate again.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HeartService.class.getName(), service.getComponent().getClassName());
        assertFalse("push client id saved", BKBApplication.get("CID").isEmpty());

        // The address is saved before onCreate runs again, so the restart reads it the way a real
        // next launch would.
        BKBApplication.save("base_url", server.url());
        app.onCreate();
        BKBApplication.save("CID", "cid-demo-0001"); // the id the server knows this device by
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() carries the activity through create, start and resume, so its views exist and
        // its account-init request has been sent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(server.url(), Till.text(login.findViewById(android.R.id.content), R.id.et_baseurl));
        // The history arrives asynchronously from the server, so the test polls until the stored
        // accounts equal the list expected for this client id.
        Till.waitFor(() -> "13800000001,13800000002".equals(BKBApplication.getAccount()));
    }

    /** J04: an account-init reply of 200 with no list keeps the stored history. */
    @Test
    public void accountInitWithoutListKeepsHistory() throws IOException {
        // A plain JDK HttpServer replaces ShopServer here so that /auth/init can answer with
        // exactly a 200 and no list field.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/auth/init", ex -> {
            byte[] reply = "{\"errno\":200,\"errmsg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            // The length passed must be the UTF-8 byte count, reply.length, not the string's char
            // count.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        bare.start();
        try {
            BKBApplication.save("accounts", "13800000002");
            BKBApplication.save("base_url", "http://127.0.0.1:" + bare.getAddress().getPort());
            RuntimeEnvironment.getApplication().onCreate();
            Robolectric.buildActivity(LoginActivity.class).setup();
            // The test waits until the latest dialog closes, which marks the end of the init
            // request, and only then checks that the seeded history is unchanged.
            Till.waitFor(() -> !Till.latestDialog().isShowing());
            assertEquals("13800000002", BKBApplication.getAccount());
        } finally {
            bare.stop(0);
        }
    }

    /** J02: the URL setting shows, saves the address and sends the next requests there. */
    @Test
    public void serverUrlSettingPointsRequestsAtIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View net = login.findViewById(R.id.layout_net);
        // tv_network_config toggles layout_net: the first click shows it and the second click,
        // below, hides it again.
        login.findViewById(R.id.tv_network_config).performClick();
        assertEquals(View.VISIBLE, net.getVisibility());
        ((EditText) login.findViewById(R.id.et_baseurl)).setText(server.url());
        login.findViewById(R.id.bt_setting_url).performClick();
        assertEquals("配置成功", Till.toast());
        assertEquals(server.url(), BKBApplication.get("base_url"));
        login.findViewById(R.id.tv_network_config).performClick();
        assertEquals(View.GONE, net.getVisibility());

        // A sign-in that reaches CashierActivity proves that requests now go to the address saved
        // above.
        login.etUser.setText(Till.USER);
        pad(login, Till.PASSWORD, "OK");
        Till.nextStarted(login, CashierActivity.class);
    }

    /** J03: the pad's OK signs in; the session, history and request headers are kept. */
    @Test
    public void numberPadOkSignsIn() {
        // Seeding one account lets the later check see the signed-in user appended after it,
        // comma-separated: "13800000002," + USER.
        BKBApplication.save("accounts", "13800000002");
        LoginActivity login = Till.openLogin(server);
        login.etUser.setText(Till.USER);
        pad(login, Till.PASSWORD, "OK");
        Till.nextStarted(login, CashierActivity.class);

        // The token is read once here and must match both the EasyConfig header and
        // OkHttpUtil.token.
        String token = BKBApplication.get("token");
        assertFalse(token.isEmpty());
        assertEquals(Till.PASSWORD, BKBApplication.get("pwd"));
        assertEquals("1001", BKBApplication.getShopId());
        assertEquals("11", BKBApplication.get("userId"));
        assertEquals("张店长", BKBApplication.get("nickName"));
        assertEquals(Till.USER, BKBApplication.get("username"));
        assertEquals("13800000002," + Till.USER, BKBApplication.getAccount());
        assertTrue(BKBApplication.get(BluetoothActivity.BLUETOOTH_OPEN_DOOR_CONFIG).contains("A4:C1:38:00:10:01"));
        Map<String, String> headers = EasyConfig.getInstance().getHeaders();
        assertEquals(token, headers.get("X-Nideshop-Token"));
        assertEquals("1001", headers.get("shopId"));
        assertEquals(token, OkHttpUtil.token);
    }

    /** J03 rules: no user name, an emptied entry and the close key send nothing; a wrong password shows the errmsg. */
    @Test
    public void refusedSignInsStayOnLogin() {
        LoginActivity login = Till.openLogin(server);
        // A sent request shows the progress dialog after the pad, so the pad stays the latest dialog when none is sent.
        Dialog pad = pad(login, Till.PASSWORD, "OK");
        assertSame(pad, Till.latestDialog());

        login.etUser.setText(Till.USER);
        // Typing "1" and then pressing Del empties the entry, so OK has nothing to send.
        pad = pad(login, "1", "Del", "OK");
        assertSame(pad, Till.latestDialog());
        pad = pad(login, "12", "Close");
        assertSame(pad, Till.latestDialog());
        // Neither the emptied entry nor Close replaced the password that the first pad put in the
        // field.
        assertEquals(Till.PASSWORD, login.etPwd.getText().toString());

        // "999" is a wrong password. This request does go out, and the server's errmsg comes back
        // as a toast.
        pad(login, "999", "OK");
        Till.waitFor(() -> "用户名或密码错误".equals(Till.toast()));
        // The loop drains every recorded start, not just the first, so no start of CashierActivity
        // can hide behind another one.
        for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("CashierActivity"));
        }
        assertEquals("", BKBApplication.get("pwd"));
    }

    /** J04: the user name's right icon lists past accounts; a pick fills the name, the last row clears. */
    @Test
    public void accountHistoryPopupFillsAndClears() {
        // With two stored accounts the popup shows three rows: the two accounts and a last row
        // that clears the history.
        BKBApplication.save("accounts", "13800000001,13800000002");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.etUser.setText("");
        ListPopupWindow popup = tapHistoryIcon(login);
        assertEquals(3, popup.getListView().getCount());
        popup.performItemClick(1);
        assertEquals("13800000002", login.etUser.getText().toString());
        assertFalse(popup.isShowing());

        // Position 2 is the clearing row. After it empties the stored accounts, the next tap shows
        // a toast instead of a list.
        tapHistoryIcon(login).performItemClick(2);
        assertEquals("", BKBApplication.getAccount());
        tapHistoryIcon(login);
        Till.waitFor(() -> "暂无历史记录".equals(Till.toast()));
    }

    /**
     * A single ACTION_UP is sent at x = width - 1, y = 1, at the field's right edge where the icon
     * sits, and the shadow's latest ListPopupWindow is returned.
     */
    private static ListPopupWindow tapHistoryIcon(LoginActivity login) {
        EditText user = login.etUser;
        long now = SystemClock.uptimeMillis();
        user.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, user.getWidth() - 1, 1, 0));
        return ShadowListPopupWindow.getLatestListPopupWindow();
    }
}
