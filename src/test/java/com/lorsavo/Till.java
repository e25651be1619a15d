package com.lorsavo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chanlaituan.mall.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hjq.http.EasyConfig;
import com.lorsavo.mts.CashierActivity;
import com.lorsavo.mts.LoginActivity;
import com.lorsavo.util.UsbPrintUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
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

    /** The number pad plays click.mp3: Robolectric's media player needs to be told the file's length. */
    public static void numberPadReady() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Opens the login screen and points the app at the server through its URL setting. */
    public static LoginActivity openLogin(ShopServer server) {
        numberPadReady();
        // zxing-lite's LogUtils reads the caller at stack depth 5, as on ART; the JVM's stacks are two
        // frames shorter, so a log call straight from a worker thread's run() would throw here.
        com.king.zxing.util.LogUtils.setShowLog(false);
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

    /** Lets more than half a second pass, so the same code may be scanned again. */
    public static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        try {
            Thread.sleep(600); // the app reads the wall clock
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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

    /** Plugs in a USB printer (bulk OUT and IN endpoints), with or without the app's permission. */
    public static UsbDevice attachUsbPrinter(boolean permitted) {
        UsbPrinterLink.reset();
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 50);
        config.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Printer", "USB Printer",
                "1.0", new UsbConfiguration[]{config}, "P1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Unplugs it from the shared receipt printer, which keeps its last device while none is listed. */
    public static void detachUsbPrinter() {
        UsbPrintUtils.getInstance().close();
        ReflectionHelpers.setField(UsbPrintUtils.getInstance(), "dev", null);
    }

    /**
     * The USB printer's end of a connection (test class: @Config(shadows = Till.UsbPrinterLink.class)): keeps what
     * the app writes; a read answers the status byte, or times out while status is -1.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterLink extends ShadowUsbDeviceConnection {
        private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        public static volatile int status = -1;

        static void reset() {
            status = -1;
            synchronized (received) {
                received.reset();
            }
        }

        public static String received(String charset) {
            synchronized (received) {
                return new String(received.toByteArray(), Charset.forName(charset));
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (received) {
                    received.write(buffer, offset, length);
                }
                return length;
            }
            if (status >= 0) {
                buffer[offset] = (byte) status;
                return 1;
            }
            try {
                Thread.sleep(Math.min(timeout, 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /** Presses keys on the latest number pad: digits, then key names such as "OK", "Del", "Close" (one per char unless named). */
    public static void pad(String digits, String... keys) {
        Dialog pad = latestDialog();
        Context c = pad.getContext();
        for (String k : (digits.replaceAll("(.)", "$1 ") + String.join(" ", keys)).trim().split(" +")) {
            pad.findViewById(c.getResources().getIdentifier("btn_num" + k, "id", c.getPackageName())).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at this position of a list, laid out first. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1200, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Posts JSON to the server as the signed-in till does (same headers): to see or set up what a job meets there. */
    public static JsonObject ask(ShopServer server, String path, String json) throws IOException {
        Request.Builder request = new Request.Builder().url(server.url() + path)
                .post(RequestBody.create(MediaType.get("application/json"), json));
        EasyConfig.getInstance().getHeaders().forEach(request::header);
        try (Response reply = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(reply.body().string()).getAsJsonObject();
        }
    }

    /** Also serves port 80 (the fixed download host files.shop.example), waiting while another test run holds it. */
    public static void listen80(ShopServer server) throws Exception {
        for (int i = 0; ; i++) {
            try {
                server.alsoListen(80);
                return;
            } catch (java.net.BindException e) {
                if (i == 200) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
    }
}
