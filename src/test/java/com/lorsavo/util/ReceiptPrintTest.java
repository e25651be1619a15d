package com.lorsavo.util;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsavo.Till;
import com.lorsavo.model.CurGenDataV1;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.model.OrderDetailOutListEntity;
import com.lorsavo.mts.CashierActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37 receipt printing: UsbPrinter, and the base classes' Bluetooth and USB print calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Till.UsbPrinterLink.class)
public class ReceiptPrintTest {
    private static final String ORDER = "{data:{order_info_enity:{mer_name:'示例便利店',order_id:601,order_sn:'20240601100101',"
            + "order_time:'2024-06-01 08:12',cust_name:'散客',cust_address:'幸福路88号',withdraw:9.5,pay_id:-1},"
            + "entity:[{pd_name:'矿泉水',num:2,out_price:2.0,pd_spec:'550ml',pd_unit:'瓶'}]}}";
    private ShopServer server;
    private CashierActivity cashier;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.start("127.0.0.1", 0);
    }

    @After
    public void tearDown() {
        Till.detachUsbPrinter();
        server.stop();
    }

    private static String printed() {
        return Till.UsbPrinterLink.received("GBK");
    }

    private static void toastIs(String text) {
        Till.waitFor(() -> text.equals(Till.toast()));
    }

    private static OrderDetailOutListEntity order() {
        return new Gson().fromJson(ORDER, OrderDetailOutListEntity.class);
    }

    @Test
    public void cashierPrintsOrderReceiptOnUsbPrinter() throws Exception {
        Till.attachUsbPrinter(true);
        cashier = Till.signIn(server);
        UsbPrinter.getInstance().printOrder(cashier, "601");
        Till.waitFor(() -> printed().contains("元\n\n\n\n\n"));
        String receipt = printed();
        assertTrue(receipt, receipt.startsWith("\u0010\u0004\u0004\u001b!\u0010示例便利店\n\u001b!\u0000时间:"));
        assertTrue(receipt, receipt.contains("订单号:  601\n") && receipt.contains("矿泉水550m\nl") && receipt.contains("　2　　　2.0\n")
                && receipt.contains("手输金额") && receipt.contains("订单金额:    9.5元"));
    }

    /** Paper out (status 56) and a printer without permission print nothing. */
    @Test
    public void noPaperOrNoPermissionIsRefused() {
        Till.attachUsbPrinter(true);
        cashier = Till.signIn(server);
        Till.UsbPrinterLink.status = 56;
        List<CurGenDataV1> day = new Gson().fromJson("[{curdate:'2024-06-01',total_price:9.5,num:1}]",
                new TypeToken<List<CurGenDataV1>>() { }.getType());
        assertFalse(UsbPrinter.getInstance().printCurGenData(day, "示例便利店", "张店长"));
        toastIs("请添加打印纸");
        assertFalse(UsbPrintUtils.getInstance().send(order()));
        assertEquals("\u0010\u0004\u0004\u0010\u0004\u0004", printed());

        Till.UsbPrinterLink.status = -1;
        assertTrue(UsbPrinter.getInstance().printCurGenData(day, "示例便利店", "张店长"));
        assertTrue(printed(), printed().contains("交班报表\n收银员: 张店长\n") && printed().contains("销售总额: 9.5\n"));

        Till.detachUsbPrinter();
        Till.attachUsbPrinter(false);
        UsbPrinter.getInstance().initPrinter(cashier);
        assertFalse(UsbPrinter.getInstance().printTextNewLine("test"));
        toastIs("USB打印机未连接或无访问权限");
        assertEquals("", printed());
    }

    /** SLIPS 17: once USB access asked for at start is granted, the cashier sets the printer up again. */
    @Test
    public void grantedUsbPermissionConnectsCashierPrinter() throws Exception {
        UsbDevice printer = Till.attachUsbPrinter(false);
        cashier = Till.signIn(server);
        UsbPrinter.getInstance().close();
        assertFalse(UsbPrinter.getInstance().printTextNewLine("before"));

        shadowOf(cashier.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        PendingIntent.getBroadcast(cashier, 0, new Intent("com.android.usb.USB_PERMISSION").setPackage(cashier.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(cashier, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Till.waitFor(() -> UsbPrintUtils.getInstance().usbCtrl != null);
        assertTrue(UsbPrinter.getInstance().printTextNewLine("after"));
        assertEquals("\u0010\u0004\u0004after\n", printed());
    }

    @Test
    public void baseClassesPrintOverBluetoothAndUsb() throws Exception {
        Till.attachUsbPrinter(true);
        cashier = Till.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        ByteArrayOutputStream bluetooth = bluetoothPrinter(device);
        cashier.getSharedPreferences("userInfo", 0).edit().putString("blueDevice", device.getAddress()).commit();
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(cashier, "isConnectPrint"));
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(cashier, "send",
                ClassParameter.from(OrderDetailOutListEntity.class, order())));
        String slip = new String(bluetooth.toByteArray(), Charset.forName("GBK"));
        assertTrue(slip, slip.startsWith("\u001b@\u001ba\u0001\u001d!\u0011示例便利店\u001d!\u0000\n\u001ba\u0000\n用户自提\n"));
        assertTrue(slip, slip.contains("矿泉水") && slip.contains("单位:瓶") && slip.endsWith("元\n" + "-".repeat(32) + "\n\n\n\n"));
        assertTrue(slip, slip.contains(" 2.0") && !slip.contains("4.0"));
        // Leaving a till screen disconnects the printer; the next print connects again (on a new socket, as on a device).
        ReflectionHelpers.callInstanceMethod(cashier, "disConnect");
        ShadowBluetoothDevice.reset();
        ByteArrayOutputStream again = bluetoothPrinter(device);
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(cashier, "isConnectPrint"));
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(cashier, "send",
                ClassParameter.from(OrderDetailOutListEntity.class, order())));
        assertEquals(slip, new String(again.toByteArray(), Charset.forName("GBK")));

        List<GoodsEntity.DataBean> goods = new Gson().fromJson("[{name:'可乐330ml',shopNum:'3',unit_price:3.5,"
                + "retail_price:3.0,goods_unit:'罐'}]", new TypeToken<List<GoodsEntity.DataBean>>() { }.getType());
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(cashier, "sendPrint", ClassParameter.from(List.class, goods),
                ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "701"),
                ClassParameter.from(String.class, "王小明"), ClassParameter.from(String.class, "9.00"),
                ClassParameter.from(String.class, "1.50")));
        assertTrue(printed(), printed().contains("付款人:  王小明\n") && printed().contains("3 3.5|3.0\n单位：   罐\n")
                && printed().contains("已优惠:    1.50元") && printed().endsWith("订单金额:    9.00元\n\n\n\n\n"));
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(cashier, "printOnline",
                ClassParameter.from(OrderDetailOutListEntity.class, order())));
        assertTrue(printed(), printed().contains("订单号:　　601\n") && printed().contains("2　　2.0\n"));
        assertTrue(printed().contains("用户自提\n") && printed().contains("取货码，用于扫码出货。\u001dv0\u00000\u0000\u0001\u0000")
                && printed().endsWith("-".repeat(32) + "\n\n\n\n"));
    }

    /** The printer end of the next Bluetooth connection to the device: what the app writes there. */
    private static ByteArrayOutputStream bluetoothPrinter(BluetoothDevice device) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                received.write(b, off, len);
            }

            @Override
            public void write(int b) {
                received.write(b);
            }
        });
        return received;
    }
}
