/*
 * Robolectric tests that sign in a CashierActivity against a local ShopServer and drive its
 * devices through the environment. The scale is read from a temporary file whose path is stored
 * under sp_port_address. The camera frame comes from the file given to PreviewView.setFrameSource.
 * The door is a Bluetooth device whose GATT connections are shadowed, and the customer screen is
 * an added display. Tests write scale readings with weigh before signing in, then click views and
 * wait on visible state, cart lines, toasts or spoken text. tearDown undoes the shared state:
 * preferences, frame source, EventBus registrations, showing dialogs and the server.
 */
package com.lorsavo.mts;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.chanlaituan.mall.R;
import com.lorsavo.Till;
import com.lorsavo.adapter.CashierVAdapter;
import com.lorsavo.dialog.AppUpdateDialog;
import com.lorsavo.dialog.ScaleSearchDialog;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.model.event.SearchGoodsEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import shopserver.ShopServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 weigh and pick, J19 goods recognition, J23 self-service mode and door, J26 customer display. */
@RunWith(RobolectricTestRunner.class)
public class CashierDevicesTest {
    /**
     * Bluetooth address of the door; the test looks the remote device up by it and counts the GATT
     * connections the cashier opens to it.
     */
    private static final String DOOR = "A4:C1:38:00:10:01";
    /**
     * Barcodes of the two weighed goods; an uploaded photo is looked for at
     * /uploads/<barcode>.jpg, which ties a picked row to its upload.
     */
    private static final String APPLE = "2000000000015";
    private static final String BANANA = "2000000000022";

    /**
     * A fresh folder per test, holding the file named ttyS3 and the photo used as the camera
     * frame.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ShopServer server;
    /**
     * File whose path is stored as the serial port address; weigh appends readings to it.
     */
    private File scale;
    /**
     * Set by each test once it signs in; tearDown reads it to unregister it from the EventBus, and
     * it stays null if a test fails before sign-in.
     */
    private CashierActivity cashier;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.start("127.0.0.1", 0);
        scale = tmp.newFile("ttyS3");
        // Stored before any test signs in, because every test that weighs writes its reading
        // before Till.signIn creates the cashier.
        SPUtils.getInstance().put("sp_port_address", scale.getPath());
        SPUtils.getInstance().put("SP_SW_CHECK_SUB", false);
    }

    @After
    public void tearDown() {
        // SPUtils, PreviewView's frame source and the default EventBus are process-wide, so
        // without this reset they would carry one test's state into the next.
        SPUtils.getInstance().clear(true);
        PreviewView.setFrameSource(null);
        // cashier can be null, and the test object is registered only in the model download test,
        // so each is checked with isRegistered before it is unregistered.
        for (Object o : new Object[]{cashier, this}) {
            if (o != null && EventBus.getDefault().isRegistered(o)) {
                EventBus.getDefault().unregister(o);
            }
        }
        // Dismisses any dialog still showing so no window from this test stays open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        server.stop();
    }

    @Test
    public void scaleReadingIsPickedAsAWeighedLineInGrams() throws Exception {
        // 0.350 kg is taken in grams: the weight button and the dialog both show 350g, and the
        // picked line's quantity is 350.
        weigh("ww0.350kg\r\n");
        cashier = Till.signIn(server);
        View weight = cashier.findViewById(R.id.btn_scale_weight);
        Till.waitFor(() -> weight.getVisibility() == View.VISIBLE);
        assertEquals("350g", Till.text(cashier.getWindow().getDecorView(), R.id.btn_scale_weight));

        weight.performClick();
        ScaleSearchDialog dialog = (ScaleSearchDialog) Till.latestDialog();
        RecyclerView goods = dialog.findViewById(R.id.rv_scale_goods);
        Till.waitFor(() -> goods.getAdapter().getItemCount() == 2); // the weighed goods only
        assertEquals("重量：350g", Till.text(dialog.getWindow().getDecorView(), R.id.tv_scale_jz));
        // Row 0 is the apple; picking it adds one line with quantity 350, priced 350 × 0.012 =
        // 4.20 and counted as one item, not as 350.
        Till.row(goods, 0).performClick();
        assertEquals("苹果 350", line(0));
        assertEquals("4.20", Till.text(cashier.getWindow().getDecorView(), R.id.tv_goods_price)); // 0.012 a gram
        assertEquals("合计：共1件", Till.text(cashier.getWindow().getDecorView(), R.id.tv_goods_number));

        weigh("3\r\n"); // 5 g or less is no weight
        Till.waitFor(() -> weight.getVisibility() == View.GONE);
    }

    /**
     * Covers the camera-assisted pick. The model download turns the preview on, the photo labels
     * posted as a SearchGoodsEvent filter the scale dialog, and a photo is uploaded after a pick
     * only when a frame could be taken.
     */
    @Test
    public void modelDownloadThenPhotoLabelsNarrowThePickAndThePhotoIsUploadedOnce() throws Exception {
        Till.listen80(server);
        // An 8×8 JPEG is enough: the frame only has to exist as a file so there is something to
        // upload.
        File photo = tmp.newFile("goods.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PreviewView.setFrameSource(photo);
        // 0.500 kg is written before sign-in, so the banana line picked later reads 500.
        weigh("ww0.500kg\r\n");
        cashier = Till.signIn(server);
        cashier.findViewById(R.id.btn_model_di).performClick();
        AppUpdateDialog update = (AppUpdateDialog) Till.latestDialog();
        update.findViewById(R.id.confirm_tv).performClick();
        Till.waitFor(() -> !update.isShowing());
        assertEquals(View.VISIBLE, cashier.findViewById(R.id.previewView).getVisibility()); // camera on

        // Registered after the download, so onLabels records the key of each SearchGoodsEvent
        // posted from here on, including the ones the test posts itself.
        EventBus.getDefault().register(this);
        View weight = cashier.findViewById(R.id.btn_scale_weight);
        Till.waitFor(() -> weight.getVisibility() == View.VISIBLE);
        weight.performClick();
        ScaleSearchDialog dialog = (ScaleSearchDialog) Till.latestDialog();
        RecyclerView goods = dialog.findViewById(R.id.rv_scale_goods);
        // Waits until the labels key is the two names joined by a colon and the dialog lists both
        // weighed goods.
        Till.waitFor(() -> "苹果:香蕉".equals(labels) && goods.getAdapter().getItemCount() == 2);
        EventBus.getDefault().post(new SearchGoodsEvent("香蕉")); // a label narrows the list
        assertEquals(1, goods.getAdapter().getItemCount());
        EventBus.getDefault().post(new SearchGoodsEvent("梨")); // none matches: all again
        assertEquals(2, goods.getAdapter().getItemCount());
        // With a frame set, the pick ends in the upload toast, and the server then serves a
        // non-empty file under the apple's barcode.
        Till.row(goods, 0).performClick();
        toastIs("上传成功");
        assertTrue(fetch("/uploads/" + APPLE + ".jpg") > 0);

        PreviewView.setFrameSource(null); // no new photo for the next pick
        // With no frame the photo fails, yet the dialog still opens, and row 1, the banana, can be
        // picked at 500.
        weight.performClick();
        toastIs("拍照失败");
        RecyclerView again = Till.latestDialog().findViewById(R.id.rv_scale_goods);
        Till.waitFor(() -> again.getAdapter().getItemCount() == 2);
        Till.row(again, 1).performClick();
        assertEquals("香蕉 500", line(1));
        Thread.sleep(1000);
        Till.waitFor(() -> true); // an upload would have reached the server by now
        // fetch gives -1 for any non-200 reply, so no banana photo reached the server, and the
        // last toast is still the photo failure rather than an upload success.
        assertEquals(-1, fetch("/uploads/" + BANANA + ".jpg"));
        assertEquals("拍照失败", Till.toast());
    }

    /**
     * Written by onLabels on whichever thread posts the event and read by waitFor conditions in
     * the test, hence volatile.
     */
    private volatile String labels;

    @org.greenrobot.eventbus.Subscribe
    public void onLabels(SearchGoodsEvent event) {
        // Keeps only the latest key; each post overwrites the one before.
        labels = event.getKey();
    }

    @Test
    public void selfServiceOpensTheDoorAndNeedsThePasswordToLeave() throws Exception {
        // Granted up front, since the door step opens GATT connections.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        cashier = Till.signIn(server);
        View root = cashier.getWindow().getDecorView();
        // Clicking the shop name switches into self-service: the self-service panel shows and the
        // normal buttons hide.
        cashier.findViewById(R.id.tv_shop_name).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_self_service).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.ll_buttons).getVisibility());
        cashier.findViewById(R.id.btn_pay).performClick();
        toastIs("自助模式不能使用现金，请用付款码支付。");

        Till.scan(cashier, "6901234567892");
        Till.waitFor(() -> cart().size() == 1);
        cashier.findViewById(R.id.btn_the_door).performClick(); // not paid: no door
        // The refusal is spoken through TextToSpeech, and the door has had no GATT connection at
        // all.
        assertTrue(spoken().startsWith("你尚未支付"));
        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DOOR);
        assertTrue(shadowOf(door).getBluetoothGatts().isEmpty());

        // Confirming the clear dialog empties the cart, and only then does the door button
        // connect.
        cashier.findViewById(R.id.btn_clear).performClick();
        Till.latestDialog().findViewById(R.id.splash_dialog_right).performClick();
        Till.waitFor(() -> cart().isEmpty());
        cashier.findViewById(R.id.btn_the_door).performClick();
        // Two connections are made; only the first gets the service, the connection event and the
        // notifications, and the second is later reported as dropped.
        Till.waitFor(() -> shadowOf(door).getBluetoothGatts().size() == 2);
        BluetoothGatt gatt = shadowOf(door).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic notify = doorService(gatt);
        // doorService must run first so that discovery finds FFB0; after the connection the
        // cashier has written the 2902 client configuration descriptor, which is how BLE
        // notifications are switched on.
        shadowOf(gatt).notifyConnection(DOOR);
        assertTrue(notify.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue() != null);
        // This first notification makes the cashier write the three bytes checked below to the
        // door.
        reply(gatt, notify, 0xA9, 0x0D);
        assertArrayEquals(new byte[]{(byte) 0xA7, 0x07, 0x05}, shadowOf(gatt).getLatestWrittenBytes()); // A707 + "" + "05"
        // The next notification leads the cashier to close this connection.
        reply(gatt, notify, 0xA7, 0x0D);
        assertTrue(shadowOf(gatt).isClosed());
        BluetoothGatt second = shadowOf(door).getBluetoothGatts().get(1);
        // Status 133 with STATE_DISCONNECTED goes straight to the second connection's callback,
        // and the test then goes on to leave self-service.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 133, BluetoothProfile.STATE_DISCONNECTED); // dropped

        cashier.findViewById(R.id.tv_shop_name).performClick();
        // A wrong code keeps self-service on with an error toast; Till.PASSWORD, the sign-in
        // password, turns it off and brings the buttons back.
        Till.pad("1", "OK");
        toastIs("密码错误");
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_self_service).getVisibility());
        cashier.findViewById(R.id.tv_shop_name).performClick();
        Till.pad(Till.PASSWORD, "OK");
        assertEquals(View.GONE, root.findViewById(R.id.ll_self_service).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_buttons).getVisibility());
    }

    @Test
    public void customerDisplayShowsCartMemberAndTotalsAndTheWebPageWhenEmpty() {
        // With a second display present, the no-second-display notice is hidden and a
        // SecondaryDisplayActivity, which is a Dialog here, is shown.
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        cashier = Till.signIn(server);
        assertEquals(View.GONE, cashier.findViewById(R.id.ll_noSecDisplay).getVisibility());
        SecondaryDisplayActivity shown = null;
        // If several are showing, the last one in the shown order is kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SecondaryDisplayActivity && d.isShowing()) {
                shown = (SecondaryDisplayActivity) d;
            }
        }
        SecondaryDisplayActivity display = shown;
        View screen = display.getWindow().getDecorView();
        // With an empty cart, the customer screen loads this web page.
        assertEquals("https://www.shop.example/ls.html", shadowOf((WebView) display.findViewById(R.id.webview)).getLastLoadedUrl());
        RecyclerView grid = display.findViewById(R.id.recyclerview_sec);

        // One scanned item switches the screen from the web page to the goods grid, with a total
        // ending in one item at 2.00.
        Till.scan(cashier, "6901234567892");
        Till.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_goods_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_webview_layout).getVisibility());
        assertTrue(Till.text(screen, R.id.tv_sec_money).endsWith("合计：共1件 2.00"));

        // Scanning USER2 adds a member: the screen shows the phone number and the points, and the
        // total drops to the member price of 1.80.
        Till.scan(cashier, "USER2");
        Till.waitFor(() -> "13912345678".equals(Till.text(screen, R.id.tv_sec_dialog_mobile)));
        assertEquals("(积分260)", Till.text(screen, R.id.tv_sec_bonue));
        assertTrue(Till.text(screen, R.id.tv_sec_money).endsWith("合计：共1件 1.80")); // member price

        // Clearing the cart brings the web page back and blanks the member's phone number.
        cashier.findViewById(R.id.btn_clear).performClick();
        Till.latestDialog().findViewById(R.id.splash_dialog_right).performClick();
        Till.waitFor(() -> grid.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_webview_layout).getVisibility());
        assertEquals("", Till.text(screen, R.id.tv_sec_dialog_mobile));
    }

    /** The door's GATT service: notify FFB2 (with its 2902 descriptor) and write FFB1. */
    private static BluetoothGattCharacteristic doorService(BluetoothGatt gatt) {
        // The UUIDs use the Bluetooth base UUID; FFB0 is added to the shadow as a discoverable
        // service, so discovery on this gatt returns it.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000FFB0-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000FFB2-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The 2902 descriptor gives the cashier something to write when it enables notifications;
        // the test checks its value afterwards.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000FFB1-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Returns the notify characteristic because reply needs it to push values.
        return notify;
    }

    /** The door notifies these bytes. */
    private static void reply(BluetoothGatt gatt, BluetoothGattCharacteristic notify, int... bytes) {
        // The ints are narrowed to bytes so callers can write 0xA9 without casts; values above
        // 0x7F wrap to negative bytes.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        notify.setValue(value);
        // Calls the app's GATT callback directly, as a notification arriving from the door would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    private void weigh(String reading) throws IOException {
        // Opens in append mode, so each reading follows the earlier ones in the file like a serial
        // stream; the caller supplies the CR LF ending.
        try (FileOutputStream out = new FileOutputStream(scale, true)) {
            out.write(reading.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Reads the cashier's cart through its adapter; only valid once cashier has been set by
     * sign-in.
     */
    private List<GoodsEntity.DataBean> cart() {
        RecyclerView list = cashier.findViewById(R.id.recyclerview);
        return ((CashierVAdapter) list.getAdapter()).getData();
    }

    private String line(int i) {
        // Name and shop number joined by a space, for example "苹果 350" for 350 g of apple.
        return cart().get(i).getName() + " " + cart().get(i).getShopNum();
    }

    private static void toastIs(String text) {
        Till.waitFor(() -> text.equals(Till.toast()));
    }

    /**
     * Text spoken last by the latest TextToSpeech instance, or an empty string when nothing was
     * spoken.
     */
    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String text = shadowOf(tts).getLastSpokenText();
        return text == null ? "" : text;
    }

    /** Length of the file the server serves at this path; -1 when it has none. */
    private int fetch(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        try {
            // Any non-200 code, such as a reply for a missing upload, gives -1; for 200 the
            // Content-Length header is returned, and HttpURLConnection also gives -1 when that
            // header is absent.
            return c.getResponseCode() == 200 ? c.getContentLength() : -1;
        } finally {
            c.disconnect();
        }
    }
}
