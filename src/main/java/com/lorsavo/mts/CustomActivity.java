/*
 * Base activity that registers itself in ActivityCollector, reads printer settings from the
 * userInfo preferences, and manages a shared Bluetooth print service and the USB printer
 * singleton. It also acts as the HTTP listener for subclasses. onStart shows a progress dialog for
 * most requests, onEnd dismisses it, and onFail either sends the user back to login on token
 * expiry or toasts the error. The reused progress dialog closes through onEnd or a timer thread,
 * whichever comes first.
 */
package com.lorsavo.mts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ToastUtils;
import com.chanlaituan.mall.R;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.bluetooth.PrintDataService;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.http.ServerApi;
import com.lorsavo.http.exception.TokenException;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.model.OrderDetailOutListEntity;
import com.lorsavo.util.ActivityCollector;
import com.lorsavo.util.UsbPrintUtils;

import java.util.List;

import okhttp3.Call;

public class CustomActivity extends AppCompatActivity implements OnHttpListener<Object> {
    public static String PUSH_TYPE_BLUETOOTH = "3";
    public static String PUSH_TYPE_COUPON = "2";
    public static String PUSH_TYPE_CUSTOMER = "1";
    public static String PUSH_TYPE_NEWORDER = "4";
    public static String PUSH_TYPE_SPEAK = "6";
    /**
     * Static, so one Bluetooth print service is shared by every activity. It is created lazily
     * from the saved device string.
     */
    public static PrintDataService printDataService = null;
    protected SharedPreferences sp;
    /**
     * Cleared only for the span of sendPrint and set back once the USB print call returns.
     */
    public boolean deviceFree = true;
    private ProgressDialog progressDialog;
    /**
     * Volatile because the timer thread reads it to tell whether it is still the newest timer.
     */
    private volatile Thread progressTimer;
    private boolean destroyed = false;
    /**
     * Returns true for a back-key event that is not a repeat, so the progress dialog consumes that
     * press instead of passing it on.
     */
    DialogInterface.OnKeyListener keyListener = (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        this.sp = getSharedPreferences("userInfo", MODE_PRIVATE);
    }

    /**
     * Creates the service on demand. With no saved device it stays null and this returns false;
     * otherwise the result of connect() is returned.
     */
    protected boolean isConnectPrint() {
        if (printDataService == null) {
            initPrint();
        }
        if (printDataService == null) {
            return false;
        }
        return printDataService.connect();
    }

    protected void initPrint() {
        // An empty string is the default read when no device was stored, so no service is created
        // then.
        if (!"".equals(getPrintDevice())) {
            printDataService = new PrintDataService(getApplicationContext(), getPrintDevice());
        }
    }

    protected void disConnect() {
        if (printDataService != null) {
            PrintDataService.disconnect();
        }
    }

    protected boolean isUsbConnectPrint() {
        // Makes one attempt to initialise the USB device when it is not connected, then reads the
        // state again.
        if (!UsbPrintUtils.getInstance().isConnectUsbDevice()) {
            initUsbPrint();
        }
        return UsbPrintUtils.getInstance().isConnectUsbDevice();
    }

    protected void initUsbPrint() {
        UsbPrintUtils.getInstance().initUsbDevice(this);
    }

    /**
     * Expects printDataService to exist, so callers check isConnectPrint first.
     */
    protected boolean send(OrderDetailOutListEntity entity) {
        return printDataService.send(entity);
    }

    protected void disUsbConnect() {
        UsbPrintUtils.getInstance().close();
    }

    protected boolean sendPrint(List<GoodsEntity.DataBean> goodsList, boolean isVip, String orderId, String userName, String price, String couponPrice) {
        this.deviceFree = false;
        Log.d("====start: ", String.valueOf(System.currentTimeMillis()));
        boolean printed = UsbPrintUtils.getInstance().sendPrint(goodsList, isVip, orderId, userName, price, couponPrice);
        this.deviceFree = true;
        Log.d("====end: ", String.valueOf(System.currentTimeMillis()));
        return printed;
    }

    protected boolean printOnline(OrderDetailOutListEntity entity) {
        return UsbPrintUtils.getInstance().printOnline(entity);
    }

    public String getPrintDevice() {
        return this.sp.getString("blueDevice", "");
    }

    public int getPrintNum() {
        return this.sp.getInt("printNum", 1);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
        // Dismissal runs before destroyed is set, because dismissProgressDialog does nothing once
        // the flag is true.
        dismissProgressDialog();
        this.destroyed = true;
        disConnect();
    }

    /**
     * Shows a centred confirm dialog. The left button only closes it; the right one calls
     * operateSuccess(0, "") on the callback and then closes it.
     */
    protected void showOneDialog(String warnMessage, String confirmText, SuperAutoHumenInterface superAutoHumenInterface) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_splash, null);
        dialog.setView(view, 0, 0, 0, 0);
        // The dialog takes two thirds of the screen width, so 1080 px gives 720.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = width - (width / 3);
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(attributes);
        Button splash_dialog_left = (Button) view.findViewById(R.id.splash_dialog_left);
        Button splash_dialog_right = (Button) view.findViewById(R.id.splash_dialog_right);
        splash_dialog_right.setText(confirmText);
        ((TextView) view.findViewById(R.id.warnmessage)).setText(warnMessage);
        splash_dialog_left.setOnClickListener(v -> dialog.dismiss());
        splash_dialog_right.setOnClickListener(v -> {
            superAutoHumenInterface.operateSuccess(0, "");
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override // com.hjq.http.listener.OnHttpListener
    public void onStart(Call call) {
        String url = call.request().url().toString();
        // Requests whose URL contains any of these four API paths run without the progress dialog.
        if (!url.contains(ServerApi.TODO_ORDER) && !url.contains(ServerApi.CHANGE_ORDER) && !url.contains(ServerApi.QUERY_ORDER) && !url.contains(ServerApi.INDEX_VERSION)) {
            showProgressDialog("正在请求中...");
        }
    }

    @Override // com.hjq.http.listener.OnHttpListener
    public void onSucceed(Object result) {
    }

    @Override // com.hjq.http.listener.OnHttpListener
    public void onFail(Exception e) {
        // An expired token shows a toast, finishes every tracked activity and starts LoginActivity
        // from the current one. With no current activity, only the toast appears.
        if (e instanceof TokenException) {
            ToastUtils.showShort("当前登录过期,请重新登录");
            Activity activity = ActivityCollector.getCurrentActivity();
            if (activity != null) {
                ActivityCollector.finishAll();
                activity.startActivity(new Intent(activity, LoginActivity.class));
                return;
            }
            return;
        }
        // Other errors toast their message when it has one.
        if (e.getMessage() != null) {
            ToastUtils.showShort(e.getMessage());
        }
    }

    @Override // com.hjq.http.listener.OnHttpListener
    public void onEnd(Call call) {
        dismissProgressDialog();
    }

    public void showProgressDialog(CharSequence message) {
        // The default auto-dismiss timeout is 5000 ms.
        showProgressDialog(message, 5000);
    }

    public void showProgressDialog(CharSequence message, final int time) {
        // One ProgressDialog per activity is created once and reused; each call resets its options
        // and message.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setIndeterminate(true);
        }
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setOnKeyListener(this.keyListener);
        this.progressDialog.setMessage(message);
        this.progressDialog.show();
        // Auto-dismiss the dialog after the given timeout, unless a later call has started its own timer
        this.progressTimer = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(time);
                } catch (InterruptedException e) {
                    // An interrupted sleep cancels the dialog at once, and the newest-timer check
                    // below still runs.
                    CustomActivity.this.progressDialog.cancel();
                }
                // Example: calls at 0 s and 3 s with 5000 ms start timers that end at 5 s and 8 s.
                // The first finds itself replaced and leaves the dialog open; the second dismisses
                // it at 8 s.
                if (CustomActivity.this.progressTimer == this) {
                    CustomActivity.this.dismissProgressDialog();
                }
            }
        };
        this.progressTimer.start();
    }

    public void dismissProgressDialog() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && !this.destroyed) {
            progressDialog.dismiss();
        }
    }
}
