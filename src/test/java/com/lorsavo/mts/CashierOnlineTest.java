/*
 * Robolectric tests for the cashier's network-driven features against a local ShopServer: polling
 * for to-do online orders, printing them on a USB printer shadowed by Till.UsbPrinterLink, push
 * messages delivered through PushManager, and app updates found by HeartService and installed
 * through AppUpdateDialog. Polling is driven by idling the main looper in 8-second steps, and the
 * heartbeat by an RxJava TestScheduler used as the computation scheduler. Some tests change
 * process-wide settings (the EasyConfig server URL, the OkHttp dispatcher's per-host limit, RxJava
 * plugins), so tearDown resets them. setUp detaches the printer, so only tests that attach one can
 * print.
 */
package com.lorsavo.mts;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chanlaituan.mall.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hjq.http.EasyConfig;
import com.igexin.sdk.PushManager;
import com.lorsavo.HeartService;
import com.lorsavo.Till;
import com.lorsavo.dialog.AppUpdateDialog;
import com.lorsavo.dialog.OrderDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import okhttp3.Dispatcher;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 online to-do orders, J21 push messages, J25 app update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Till.UsbPrinterLink.class)
public class CashierOnlineTest {
    /**
     * Release notes the server's update carries; the dialog text is compared with them, and they
     * are passed to dialogs built by hand.
     */
    private static final String NOTES = "1.识别称重商品更准确。2.修复交班打印。";
    private ShopServer server;
    /**
     * Kept so tearDown can unregister it from the EventBus.
     */
    private CashierActivity cashier;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.start("127.0.0.1", 0);
        Till.detachUsbPrinter();
    }

    @After
    public void tearDown() {
        // Removes the TestScheduler installed by the heartbeat test so it does not drive later
        // tests.
        RxJavaPlugins.reset();
        // Restores the limit that the batch test lowers to 1; 5 is OkHttp's default per host.
        http().setMaxRequestsPerHost(5);
        if (cashier != null && EventBus.getDefault().isRegistered(cashier)) {
            EventBus.getDefault().unregister(cashier);
        }
        server.stop();
    }

    @Test
    public void todoOrderIsPolledAnnouncedPrintedTwiceAndLeavesTheList() throws Exception {
        Till.attachUsbPrinter(true);
        cashier = Till.signIn(server);
        // Eight seconds of main looper time let a poll run; the server starts with one to-do
        // order, so the counter reads 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Till.waitFor(() -> "待处理:1".equals(text(R.id.tv_todo_order)));
        assertEquals("您有的新的线上订单", spoken());

        cashier.findViewById(R.id.ll_todo_order).performClick();
        OrderDialog orders = (OrderDialog) Till.latestDialog();
        assertEquals(1, ((RecyclerView) orders.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        orders.findViewById(R.id.btn_dialog_print).performClick();
        // Printing sends the order twice: splitting the received GBK text on the payer line gives
        // 3 pieces for 2 occurrences.
        Till.waitFor(() -> Till.UsbPrinterLink.received("GBK").split("付款人:  赵丽").length == 3); // printed twice
        Till.waitFor(() -> todo().getAsJsonArray("data").size() == 0); // status changed on the server
    }

    @Test
    public void afterABatchOfTwoIsPrintedThePollFindsTheNextOrder() {
        Till.attachUsbPrinter(true);
        // Order 505 is added before sign-in, so the first poll finds two.
        newOrder(505);
        http().setMaxRequestsPerHost(1); // requests one after another: the status replies come in the order sent
        cashier = Till.signIn(server);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Till.waitFor(() -> "待处理:2".equals(text(R.id.tv_todo_order)));
        cashier.findViewById(R.id.ll_todo_order).performClick();
        Till.latestDialog().findViewById(R.id.btn_dialog_print).performClick();
        Till.waitFor(() -> todo().getAsJsonArray("data").size() == 0);
        Till.later(); // both status replies are in
        // Order 506 arrives after both printed orders' replies are in, and the next poll must
        // still find it, so the finished batch of two does not stop polling.
        newOrder(506);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Till.waitFor(() -> "待处理:1".equals(text(R.id.tv_todo_order)));
    }

    @Test
    public void pollGoesOnAfterAFailedRequestAndAfterAPrintThatNeverFinished() {
        cashier = Till.signIn(server);
        String url = EasyConfig.getInstance().getServer();
        // Nothing is expected to listen on port 1, so the poll during this idle fails and its
        // error toast names that address.
        EasyConfig.getInstance().setServer("http://127.0.0.1:1/"); // the network is down for one poll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        EasyConfig.getInstance().setServer(url);
        Till.waitFor(() -> Till.toast().contains("127.0.0.1:1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Till.waitFor(() -> "待处理:1".equals(text(R.id.tv_todo_order)));
        // the status change is lost: the poll waits 30 rounds for the batch, then goes on
        cashier.findViewById(R.id.ll_todo_order).performClick();
        // The URL is broken only while print is clicked, so the status change is lost and the
        // order stays to-do on the server.
        EasyConfig.getInstance().setServer("http://127.0.0.1:1/");
        Till.latestDialog().findViewById(R.id.btn_dialog_print).performClick();
        EasyConfig.getInstance().setServer(url);
        Till.later();
        // The count of spoken texts so far; a new announcement after the long idle shows that
        // polling went on.
        int said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size();
        // 32 steps of 8 seconds, two more rounds than the 30 the comment above names.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8 * 32));
        Till.waitFor(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size() > said);
        assertEquals("您有的新的线上订单", spoken());
    }

    @Test
    public void pushMessagesBringMemberCouponGuideAndNewOrder() {
        cashier = Till.signIn(server);
        // Type 1 with a phone number shows the member panel and speaks a greeting with the last
        // four digits and the points.
        push("1", "13912345678", "");
        Till.waitFor(() -> "13912345678".equals(text(R.id.tv_vip_name)));
        assertEquals(View.VISIBLE, cashier.findViewById(R.id.ll_vip_layout).getVisibility());
        assertEquals("欢迎手机尾号5678的用户。当前积分：260", spoken());

        // Type 2 with empty data only speaks; with "5" a coupon shows.
        push("2", "", "");
        assertEquals("请在手机上继续完成认证！", spoken());
        push("2", "5", "");
        Till.waitFor(() -> "满30.0减5.0".equals(text(R.id.tv_coupon)));

        // Type 3 greets the member and speaks mess followed by the guide text.
        push("3", "13787654321", "请扫码。");
        Till.waitFor(() -> spoken().startsWith("欢迎手机尾号4321的用户。请扫码。 自助指引"));

        // Type 4 speaks mess, and the to-do counter then reaches 1.
        push("4", "", "您有新的线上订单");
        assertEquals("您有新的线上订单", spoken());
        Till.waitFor(() -> "待处理:1".equals(text(R.id.tv_todo_order)));
    }

    @Test
    public void heartbeatFindsTheNewVersionEveryThirtySecondsAndInstallsTheDownload() throws Exception {
        Till.listen80(server);
        TestScheduler clock = new TestScheduler();
        // Every request for the computation scheduler now gets the TestScheduler, so heartbeat
        // timers fire only when clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The app started HeartService itself; Robolectric does not run started services, so the
        // test builds it from that intent and starts it by hand.
        Intent heart = shadowOf(app).getNextStartedService(); // started by the app itself
        assertEquals(HeartService.class.getName(), heart.getComponent().getClassName());
        cashier = Till.signIn(server);
        Robolectric.buildService(HeartService.class, heart).create().startCommand(0, 1);
        assertEquals("示例便利店(1)", text(R.id.tv_shop_name)); // the app's own version
        cashier.findViewById(R.id.btn_model_di).performClick(); // the AI model's dialog, opened and closed
        Till.latestDialog().findViewById(R.id.cancel_tv).performClick();

        // Five seconds of clock bring the first check, which opens the update dialog with the
        // server's notes; thirty more bring another check, and the operator message then shows the
        // new-version text.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        Till.waitFor(() -> Till.latestDialog() instanceof AppUpdateDialog && Till.latestDialog().isShowing());
        AppUpdateDialog update = (AppUpdateDialog) Till.latestDialog();
        assertEquals(NOTES, Till.text(update.getWindow().getDecorView(), R.id.info_tv));
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        Till.waitFor(() -> "有新的版本，☞点我升级!->1".equals(text(R.id.tv_oper_message)));

        // Confirming downloads the APK to clt/update.apk under the cache and starts ACTION_VIEW
        // with the package-archive type to install it.
        update.findViewById(R.id.confirm_tv).performClick();
        Intent install = started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("placeholder APK, version 2", read(new File(install.getData().getPath())));
        assertEquals(new File(cashier.getCacheDir(), "clt/update.apk"), new File(install.getData().getPath()));
    }

    @Test
    public void backClosesAnUpdateOnlyWhenCancelableAlsoAfterAFailedDownloadAndAMandatoryOnesCloseIconEndsTheApp() {
        cashier = Till.signIn(server);
        // Port 1 makes the download fail; the final true makes the dialog cancelable, so back
        // still closes it after the failure.
        AppUpdateDialog failed = new AppUpdateDialog(cashier, "http://127.0.0.1:1/clt-syxt.apk", NOTES, true);
        failed.show();
        failed.findViewById(R.id.confirm_tv).performClick();
        Till.waitFor(() -> "下载失败，请重试".equals(Till.toast()));
        failed.onBackPressed(); // the buttons are back, and so is back
        assertFalse(failed.isShowing());

        AppUpdateDialog update = new AppUpdateDialog(cashier, server.url() + "/static/clt-syxt.apk", NOTES, false); // not cancelable
        update.show();
        update.onBackPressed(); // what the back key runs
        assertTrue(update.isShowing());
        // On a dialog that cannot be cancelled, the close icon kills the app's process, which
        // ShadowProcess records.
        update.findViewById(R.id.close_iv).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void updateByHandAsksForTheInstallPermissionFirst() throws Exception {
        Till.listen80(server);
        // Install permission is off, so confirming first shows a dialog asking for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // Signs in through the login screen by hand to keep the ActivityController, which is
        // needed later to pause and resume the cashier.
        LoginActivity login = Till.openLogin(server);
        login.etUser.setText(Till.USER);
        login.etPwd.setText(Till.PASSWORD);
        login.btnLogin.performClick();
        ActivityController<CashierActivity> screen = Robolectric.buildActivity(CashierActivity.class,
                Till.nextStarted(login, CashierActivity.class)).setup();
        cashier = screen.get();

        cashier.findViewById(R.id.tv_oper_message).performClick();
        AppUpdateDialog update = (AppUpdateDialog) Till.latestDialog();
        update.findViewById(R.id.confirm_tv).performClick();
        Till.waitFor(() -> Till.latestDialog() instanceof AlertDialog && Till.latestDialog().isShowing());
        AlertDialog ask = (AlertDialog) Till.latestDialog();
        assertEquals("必须授权才能安装APK，请设置允许安装", Till.text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the system setting for unknown app sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getAction());

        // Once permission is given, resuming the cashier goes on to install the downloaded APK.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        screen.pause().resume(); // back from the system setting
        Intent install = started(Intent.ACTION_VIEW);
        assertEquals("placeholder APK, version 2", read(new File(install.getData().getPath())));
    }

    private void push(String type, String data, String mess) {
        // Builds a JSON object with type, data and mess fields and hands it to PushManager as one
        // string.
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("data", data);
        message.addProperty("mess", mess);
        PushManager.getInstance().deliverMessage(message.toString());
    }

    /** A customer's new online order (order 501's copy under another id) reaches the server. */
    private void newOrder(int id) {
        // Holds the server's monitor while editing its db field, which is reached by reflection.
        synchronized (server) {
            JsonArray orders = ReflectionHelpers.<JsonObject>getField(server, "db").getAsJsonArray("orders");
            JsonObject order = orders.get(0).getAsJsonObject().deepCopy();
            order.addProperty("id", id);
            order.addProperty("order_status", 0);
            orders.add(order);
        }
    }

    private static Dispatcher http() {
        // The dispatcher of the OkHttp client EasyConfig uses, where the per-host request limit is
        // kept.
        return EasyConfig.getInstance().getClient().dispatcher();
    }

    private JsonObject todo() {
        // Asks the server for status-0 orders of merchant 1001; checked exceptions are wrapped in
        // RuntimeException so it can be called inside waitFor lambdas.
        try {
            return Till.ask(server, "/order/queryOrderByOrderStatus", "{\"merId\":1001,\"status\":0,\"pageNo\":1}");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Intent started(String action) {
        // The one-element array lets the lambda keep the match; each started intent with another
        // action is taken from the queue and dropped.
        Intent[] found = new Intent[1];
        Till.waitFor(() -> {
            Intent intent = shadowOf(cashier).getNextStartedActivity();
            if (intent != null && action.equals(intent.getAction())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private String text(int id) {
        return Till.text(cashier.getWindow().getDecorView(), id);
    }

    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> all = shadowOf(tts).getSpokenTextList();
        // Last entry of the spoken list, or an empty string when nothing was spoken.
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8, because the downloaded APK here is text that is compared
        // directly.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
