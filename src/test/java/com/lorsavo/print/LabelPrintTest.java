/*
 * Robolectric tests that drive the label-printing screens end to end against a local ShopServer:
 * the USB label screen reached from the settings screen, the Bluetooth shelf-label screen, and the
 * settings button that opens a web page. Each test starts a server and signs the till in, then
 * works the UI with clicks, dialogs and scans. It then checks the printer commands caught by the
 * shadowed USB link or by the TSCActivity's sent list. tearDown clears the static state the tests
 * share (connection manager slot 0, the attached USB printer, RxJava hooks), so each test starts
 * clean.
 */
package com.lorsavo.print;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.chanlaituan.mall.R;
import com.example.tscdll.TSCActivity;
import com.lorsavo.Till;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.mts.GoodsPrintActivity;
import com.lorsavo.mts.MainV1Activity;
import com.lorsavo.mts.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34 USB label printer, J35 Bluetooth shelf labels, J36 web admin page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Till.UsbPrinterLink.class)
public class LabelPrintTest {
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.start("127.0.0.1", 0);
        Till.signIn(server);
    }

    @After
    public void tearDown() {
        // The manager array is static and outlives each test, so slot 0 is handled here; the
        // reader is cancelled before the slot is nulled because afterwards this method has no
        // reference left to reach it.
        DeviceConnFactoryManager m = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0];
        if (m != null && m.reader != null) {
            m.reader.cancel();
        }
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] = null;
        Till.detachUsbPrinter();
        server.stop();
        // Removes the scheduler hooks that shelfLabelNeedsThePrinter installs; left in place,
        // later tests would send their computation work to its TestScheduler and count it.
        RxJavaPlugins.reset();
    }

    private static void toastIs(String text) {
        // Goes through Till.waitFor rather than a single assert, so a toast shown after the click
        // returns still counts.
        Till.waitFor(() -> text.equals(Till.toast()));
    }

    private static String label() {
        // The whole stream received since the printer was attached, decoded as GB18030 so Chinese
        // TEXT arguments compare as Java strings; later commands show up at its end, as the HOME
        // check relies on.
        return Till.UsbPrinterLink.received("GB18030");
    }

    /** Settings screen -> label screen -> pick the USB printer in UsbDeviceList. */
    private static CommonUsbPrintActivity openAndChoosePrinter() {
        MainV1Activity settings = Robolectric.buildActivity(MainV1Activity.class).setup().get();
        // The click only records a started intent; Till.nextStarted fetches it, so the label
        // screen is built from the intent the app really sent.
        settings.findViewById(R.id.btn_setting_cprint).performClick();
        CommonUsbPrintActivity screen = Robolectric.buildActivity(CommonUsbPrintActivity.class,
                Till.nextStarted(settings, CommonUsbPrintActivity.class)).setup().get();
        // openUSBConnectPan starts UsbDeviceList for a result, which Robolectric does not run, so
        // the list is built here from the captured intent.
        screen.openUSBConnectPan(null);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        UsbDeviceList list = Robolectric.buildActivity(UsbDeviceList.class, pick.intent).setup().get();
        ((ListView) list.findViewById(R.id.lv_usb_devices)).performItemClick(null, 0, 0);
        // Tapping row 0 must finish the list; otherwise no result was set.
        assertTrue(list.isFinishing());
        // Robolectric does not pass results between activities, so receiveResult hands the list's
        // code and intent to the screen's onActivityResult.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return screen;
    }

    @Test
    public void choosePrinterThenPrintLabelByCodeAndCalibrate() {
        Till.attachUsbPrinter(true);
        CommonUsbPrintActivity screen = openAndChoosePrinter();
        toastIs("标签打印机已连接");

        screen.btnLabelPrint(null);
        ((EditText) Till.latestDialog().findViewById(R.id.et_number)).setText("6901234567892");
        Till.latestDialog().findViewById(R.id.tv_sure).performClick();
        // The label is complete only once PRINT 1,1 arrives, so the content checks wait for it
        // first.
        Till.waitFor(() -> label().contains("PRINT 1,1"));
        String label = label();
        // 40 x 30 mm with a 2 mm gap is the layout before any settings are saved;
        // layoutSettingsAreEnteredAndSaved changes the width to 60.
        assertTrue(label, label.startsWith("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\n"));
        assertTrue(label, label.contains("\"矿泉水550ml\"") && label.contains("\"瓶\"") && label.contains("\"2.0\"")
                && label.contains("\"1.8\"") && label.contains("\"示例门店\""));
        // TSPL BARCODE fields: x 10, y 160, Code 128, height 50 dots, human-readable text 1,
        // rotation 0, narrow and wide bar 2, then the scanned code.
        assertTrue(label, label.contains("BARCODE 10,160,\"128\",50,1,0,2,2,\"6901234567892\""));

        screen.onClickView(screen.findViewById(R.id.btn_setting_jx));
        // Calibration appends HOME to the same stream after the printed label, so only its end is
        // checked.
        assertTrue(label().endsWith("HOME\r\n"));

        Till.scan(screen, "6999999999999");
        // An unknown code is spoken through TextToSpeech; the shadow keeps the last spoken text.
        Till.waitFor(() -> "暂未找到商品".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }

    @Test
    public void grantedPermissionBroadcastConnects() throws Exception {
        // Attached without permission (unlike true in the other tests), so choosing it cannot
        // connect yet and printing gives the not-connected toast.
        UsbDevice printer = Till.attachUsbPrinter(false);
        CommonUsbPrintActivity screen = openAndChoosePrinter();
        screen.onClickView(screen.findViewById(R.id.btn_print_one));
        toastIs("打印机未连接！");

        // The grant is recorded in the UsbManager shadow before the broadcast, as on a device
        // where permission already holds when the result arrives.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        // FLAG_NO_CREATE returns only a PendingIntent the screen already made for its permission
        // request; had it made none, this gives null and send fails, so the step also proves the
        // request was made.
        PendingIntent.getBroadcast(screen, 0, new Intent("com.usb.printer.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE)
                .send(screen, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        toastIs("标签打印机已连接");
        screen.onClickView(screen.findViewById(R.id.btn_print_one));
        assertTrue(label().startsWith("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\n"));
        // A print with no goods scanned sends the layout header but no TEXT lines.
        assertFalse(label().contains("TEXT"));
    }

    /** A tap on a field opens the number pad; OK fills it, the close key leaves it; save keeps the layout. */
    @Test
    public void layoutSettingsAreEnteredAndSaved() {
        Till.attachUsbPrinter(true);
        CommonUsbPrintActivity screen = openAndChoosePrinter();
        EditText width = screen.findViewById(R.id.et_setting_width);
        // The keys 6, 0 and OK fill the field with 60.
        enter(width, R.id.btn_num6, R.id.btn_num0, R.id.btn_numOK);
        assertEquals("60", width.getText().toString());
        // The close key drops the typed 5, so the field keeps 60.
        enter(width, R.id.btn_num5, R.id.btn_numClose);
        assertEquals("60", width.getText().toString());

        screen.onClickView(screen.findViewById(R.id.btn_save_print_config));
        toastIs("保存成功");
        // printSet holds key=value; pairs, so the saved width appears as et_setting_width=60;.
        assertTrue(BKBApplication.get("printSet").contains("et_setting_width=60;"));
        // A fresh screen must read the saved layout back into its field.
        CommonUsbPrintActivity again = Robolectric.buildActivity(CommonUsbPrintActivity.class).setup().get();
        assertEquals("60", Till.text(again.getWindow().getDecorView(), R.id.et_setting_width));
        screen.onClickView(screen.findViewById(R.id.btn_print_one));
        assertTrue(label().startsWith("SIZE 60 mm,30 mm"));

        // Keys 1, point, 5 enter 1.5, which save rejects as not a whole number, so the stored
        // height stays 30, the height seen in the default SIZE line.
        enter(screen.findViewById(R.id.et_setting_height), R.id.btn_num1, R.id.btn_point, R.id.btn_num5, R.id.btn_numOK);
        screen.onClickView(screen.findViewById(R.id.btn_save_print_config));
        toastIs("请输入整数");
        assertTrue(BKBApplication.get("printSet").contains("et_setting_height=30;"));
    }

    private static void enter(EditText field, int... keys) {
        // The number pad opens on focus, so the field's focus listener is called directly with
        // hasFocus true.
        field.getOnFocusChangeListener().onFocusChange(field, true);
        for (int key : keys) {
            // Each key is looked up in the newest dialog, which is the pad just opened.
            Till.latestDialog().findViewById(key).performClick();
        }
    }

    @Test
    public void shelfLabelScreenPrintsScannedGoodsOverBluetooth() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // GoodsPrintActivity must be a launcher entry; the same launcher intent then starts it.
        assertTrue(entries.stream().anyMatch(r -> GoodsPrintActivity.class.getName().equals(r.activityInfo.name)));

        // Android 12 and later need BLUETOOTH_CONNECT before an app can use bonded devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothDevice tsc = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(tsc).setName("CT229D-BL300");
        // The only bonded device; the screen has to connect to it with no address entered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(tsc));
        GoodsPrintActivity screen = Robolectric.buildActivity(GoodsPrintActivity.class, launcher).setup().get();
        TSCActivity printer = ReflectionHelpers.getField(screen, "TscDll");
        // Both private flags are read by reflection and waited for, since the connection is made
        // after setup returns.
        Till.waitFor(() -> printer.IsConnected && ReflectionHelpers.<Boolean>getField(screen, "isSuccess"));

        Till.scan(screen, "6901234567892");
        Till.waitFor(() -> printer.sent.contains("PRINT 1,1\r\n"));
        assertEquals("矿泉水550ml", Till.text(screen.getWindow().getDecorView(), R.id.tv_goods_info));
        assertEquals("SIZE 50 mm, 35 mm\r\n", printer.sent.get(0));
        // CLS must come before the image and the image must be second to last, before PRINT;
        // BITMAP width is in bytes, so 50 bytes x 8 bits = 400 dots across.
        assertTrue(printer.sent.toString(), printer.sent.indexOf("CLS\r\n") < printer.sent.size() - 2
                && printer.sent.get(printer.sent.size() - 2).equals("BITMAP 0,0,50,280,0\r\n")); // 50 x 35 mm at 8 dots/mm

        screen.findViewById(R.id.btn_save_address).performClick();
        ((EditText) Till.latestDialog().findViewById(R.id.et_number)).setText("00:11:22:33:44:55");
        Till.latestDialog().findViewById(R.id.tv_sure).performClick();
        GoodsPrintActivity again = Robolectric.buildActivity(GoodsPrintActivity.class, launcher).setup().get();
        // A fresh screen shows the saved address, so it was stored and read back.
        assertEquals("00:11:22:33:44:55", Till.text(again.getWindow().getDecorView(), R.id.tv_ble_address));
    }

    /** Also: a code that is no goods closes the loading dialog; leaving the screen stops its 20-minute interval. */
    @Test
    public void shelfLabelNeedsThePrinter() {
        TestScheduler clock = new TestScheduler();
        // Computation work goes to a TestScheduler, so the 20-minute interval only runs when the
        // test advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        int[] ticks = {0};
        // Every scheduled Runnable is wrapped to count its runs, so ticks counts work that ran,
        // not work that was scheduled.
        RxJavaPlugins.setScheduleHandler(r -> () -> { ticks[0]++; r.run(); });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        ActivityController<GoodsPrintActivity> controller = Robolectric.buildActivity(GoodsPrintActivity.class).setup();
        GoodsPrintActivity screen = controller.get();
        screen.findViewById(R.id.btn_print).performClick();
        toastIs("蓝牙打印机未连接,请先连接");
        Till.scan(screen, "6901234567892");
        toastIs("打印机连接失败，请重新连接标签打印机");
        // With no printer connected, the scan must send no commands at all.
        assertTrue(ReflectionHelpers.<TSCActivity>getField(screen, "TscDll").sent.isEmpty());
        // An 18-digit code matches no goods; the loading dialog must still be closed.
        Till.scan(screen, "100000000000000000");
        assertFalse(Till.latestDialog().isShowing());

        controller.pause().stop().destroy();
        // 1200 seconds is one full 20-minute period; had destroy left the interval running, it
        // would run and raise ticks.
        clock.advanceTimeBy(1200, TimeUnit.SECONDS);
        assertEquals(0, ticks[0]);
    }

    @Test
    public void restartButtonOpensWebAdminPage() {
        MainV1Activity settings = Robolectric.buildActivity(MainV1Activity.class).setup().get();
        settings.findViewById(R.id.btn_restart).performClick();
        Intent intent = Till.nextStarted(settings, WebviewActivity.class);
        WebView web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get().findViewById(R.id.webview);
        // The WebView must load exactly the url extra the settings screen passed.
        assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
    }
}
