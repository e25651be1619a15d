/*
 * Tests MainV1Activity's device settings and CheckOutOrderDetailActivity's order pickup against a
 * ShopServer. A temp file serves as the scale's serial port: connectScale saves a port path and
 * runs the connect test, and weigh appends ASCII readings to that file. SPUtils is cleared before
 * each test so switch values start from defaults, and the USB printer is attached only where a
 * test needs it, so the printer shadow can record printed text. Scanned codes decide which
 * activity, if any, the settings screen starts.
 */
package com.lorsavo.mts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.chanlaituan.mall.R;
import com.google.gson.JsonParser;
import com.lorsavo.Till;
import com.lorsavo.dialog.ScaleTransDialog;
import com.lorsavo.print.CommonUsbPrintActivity;
import com.lorsavo.util.UsbPrintUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28 device settings (MainV1Activity) and J29 order pickup (CheckOutOrderDetailActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Till.UsbPrinterLink.class)
public class SettingsJobsTest {
    private ShopServer server;
    private File scale;

    @Before
    public void setUp() throws IOException {
        server = ShopServer.start("127.0.0.1", 0);
        // createTempFile gives each test its own path, and tearDown deletes it.
        scale = File.createTempFile("scale", ".port");
        Till.detachUsbPrinter();
        // clear(true) commits at once, so each test reads switch values from their defaults.
        SPUtils.getInstance().clear(true);
    }

    @After
    public void tearDown() {
        server.stop();
        scale.delete();
    }

    /** J28 from the cashier's btn_setting; the scale reading, the scan and the printer after leaving need slips 5, 6, 7. */
    @Test
    public void deviceSettings() throws IOException {
        Till.attachUsbPrinter(true);
        CashierActivity cashier = Till.signIn(server);
        cashier.findViewById(R.id.btn_setting).performClick();
        ActivityController<MainV1Activity> screen = Robolectric.buildActivity(MainV1Activity.class,
                Till.nextStarted(cashier, MainV1Activity.class)).setup();
        MainV1Activity main = screen.get();

        connectScale(main, scale.getPath());
        weigh("150\r\n");
        // The reading "150\r\n" is shown as "150g", and the status reads success.
        Till.waitFor(() -> "150g".equals(text(main, R.id.tv_scale_weight)));
        assertEquals("成功", text(main, R.id.tv_scale_status));

        main.findViewById(R.id.btn_connect_print).performClick();
        ((EditText) main.findViewById(R.id.et_print_txt)).setText("打印测试");
        main.findViewById(R.id.btn_print_test).performClick();
        // The trailing "\n" shows the printed text ends its line.
        assertTrue(Till.UsbPrinterLink.received("GBK").contains("打印测试\n"));

        main.findViewById(R.id.btn_ai_study).performClick();
        assertTrue(Till.latestDialog() instanceof ScaleTransDialog && Till.latestDialog().isShowing());
        Till.latestDialog().dismiss();

        // Each switch is clicked once. The asserts below use defaults opposite to the expected
        // values, so only a stored value can pass.
        for (int id : new int[]{R.id.swcheck, R.id.sw_qrcode, R.id.swcheckcamre}) {
            main.findViewById(id).performClick();
        }
        SPUtils sp = SPUtils.getInstance();
        assertFalse(sp.getBoolean("SP_SW_CHECK", true));
        assertTrue(sp.getBoolean("SP_SW_PRINT_QRCODE_CHECK", false) && sp.getBoolean("SP_SW_CHECK_SUB", false));

        // Each pair is a button id and the activity it must start. getNextStartedActivity consumes
        // one recorded start per click, so the pairs are checked in order.
        Object[][] links = {{R.id.btn_main_blueTooth_Setting, BluetoothActivity.class},
                {R.id.btn_setting_cprint, CommonUsbPrintActivity.class}, {R.id.btn_restart, WebviewActivity.class},
                {R.id.btn_sub_order, SubOrderActivity.class}};
        for (Object[] link : links) {
            main.findViewById((Integer) link[0]).performClick();
            assertEquals(((Class<?>) link[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        Till.scan(main, "33240601000501");
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckOutOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A scanned order code opens the detail screen with the code as its orderId extra.
        assertEquals("33240601000501", detail.getStringExtra("orderId"));

        // After the settings screen is destroyed, the test waits until UsbPrintUtils again reports
        // a connected USB device.
        screen.pause().stop().destroy();
        Till.waitFor(() -> UsbPrintUtils.getInstance().isConnectUsbDevice());
    }

    /** A missing port fails; a reading that is not a number keeps the last weight. */
    @Test
    public void scaleStatusAndReadings() throws IOException {
        ActivityController<MainV1Activity> screen = Robolectric.buildActivity(MainV1Activity.class).setup();
        MainV1Activity main = screen.get();
        assertEquals("/dev/ttyS3", text(main, R.id.et_scale_port));
        // Appending ".missing" to the temp path names a file that does not exist, so the connect
        // test fails.
        connectScale(main, scale.getPath() + ".missing");
        Till.waitFor(() -> "失败".equals(text(main, R.id.tv_scale_status)));
        assertTrue(Till.toast().startsWith("电子秤初始化失败"));

        connectScale(main, scale.getPath());
        // This reading has no digits, so the status turns to success while the weight stays "0g".
        weigh("ST,GS\n");
        Till.waitFor(() -> "成功".equals(text(main, R.id.tv_scale_status)));
        assertEquals("0g", text(main, R.id.tv_scale_weight));
        screen.pause().stop().destroy();
    }

    /** Member, coupon and pay codes are not order codes. */
    @Test
    public void scannedCodesThatAreNotOrdersAreIgnored() {
        MainV1Activity main = Robolectric.buildActivity(MainV1Activity.class).setup().get();
        // None of these four codes is an order code, so no start may be recorded.
        for (String code : new String[]{"USER2", "COUPON5", "134567890123456789", "2812345678901234"}) {
            Till.scan(main, code);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** J29: the scanned order's detail, then confirm pickup sets status 2 and closes the screen. */
    @Test
    public void orderPickup() throws IOException {
        // Signing in first gives the detail request a session.
        Till.signIn(server);
        CheckOutOrderDetailActivity detail = Robolectric.buildActivity(CheckOutOrderDetailActivity.class,
                new Intent().putExtra("orderId", "33240601000501")).setup().get();
        Till.waitFor(() -> "33240601000501".equals(text(detail, R.id.tv_order_num)));
        assertEquals("赵丽", text(detail, R.id.tv_user_name));
        assertEquals("物流发货", text(detail, R.id.tv_pickup_style));
        assertEquals("共2件", text(detail, R.id.tv_goods_num));

        detail.findViewById(R.id.btn_pickup_goods).performClick();
        // The positive button of Robolectric's latest AlertDialog confirms the pickup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Till.waitFor(detail::isFinishing);
        // The order comes back from the server with data as a JSON string, so it is parsed a
        // second time to read orderInfo.order_status.
        String order = Till.ask(server, "/order/detail?orderId=501", "{}").get("data").getAsString();
        assertEquals(2, JsonParser.parseString(order).getAsJsonObject().getAsJsonObject("orderInfo").get("order_status").getAsInt());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void connectScale(MainV1Activity main, String port) {
        ((EditText) main.findViewById(R.id.et_scale_port)).setText(port);
        main.findViewById(R.id.btn_save_port).performClick();
        main.findViewById(R.id.btn_scale_connect_test).performClick();
    }

    private void weigh(String reading) throws IOException {
        // Append mode makes successive readings pile up the way a serial stream would, and
        // try-with-resources closes the file after each write.
        try (FileOutputStream out = new FileOutputStream(scale, true)) {
            out.write(reading.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
