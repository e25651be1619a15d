/*
 * Base activity that screens extend: each instance joins ActivityCollector in onCreate and leaves
 * it in onDestroy, it wraps the "userInfo" SharedPreferences for shop, remark and printer
 * settings, and it fronts the Bluetooth and USB receipt printers. It is also an OnHttpListener,
 * showing a progress dialog when a request starts and dismissing it when the request ends. The sp
 * field is assigned only in HideTitle, so a subclass must call that before any get, save or
 * printer-name lookup, or those calls throw NullPointerException.
 */
package com.lorsavo.mts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ToastUtils;
import com.chanlaituan.mall.R;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.bluetooth.PrintDataService;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.model.OrderDetailOutListEntity;
import com.lorsavo.util.ActivityCollector;
import com.lorsavo.util.UsbPrintUtils;

import okhttp3.Call;

@SuppressLint("Registered")
public abstract class AbstractActivity extends AppCompatActivity implements OnHttpListener<Object> {

    //共享参数
    protected SharedPreferences sp;
    protected static final String tag = "com.lorsavo.mts";
    /**
     * Static, so one Bluetooth print service is shared by every subclass instance; it keeps the
     * application context, not the activity that last ran initPrint.
     */
    static PrintDataService printDataService = null;
    /**
     * Set only when getApp runs, to the application context cast to BKBApplication.
     */
    BKBApplication application;
    /**
     * Created lazily on the first showProgressDialog and reused by later calls.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Volatile because timer threads read it to learn whether they are still the latest timer.
     */
    private volatile Thread progressTimer = null;
    /**
     * Set in onDestroy; once true, dismissProgressDialog does nothing.
     */
    private boolean destroyed = false;


    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog , int keyCode, KeyEvent event) {
            // Consumes the first Back press (repeat count 0), so the progress dialog cannot be
            // closed with Back; repeated key events return false and get default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            } else {
                return false;
            }
        }
    };

    //单按键弹出框
    protected void showOneDialog(String desc, String confirmText, SuperAutoHumenInterface superAutoHumenInterface) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_splash, null);
        // Zero padding lets the inflated layout fill the dialog window.
        dialog.setView(view, 0, 0, 0, 0);
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Width is two thirds of the screen: a 1080 px wide screen gives 1080 - 360 = 720 px; the
        // height wraps the content.
        lp.width = screenWidth - screenWidth / 3;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        Button Dialog_Left = (Button) view.findViewById(R.id.splash_dialog_left);
        Button Dialog_Right = (Button) view.findViewById(R.id.splash_dialog_right);
        Dialog_Right.setText(confirmText);

        TextView warnMessage = (TextView) view.findViewById(R.id.warnmessage);
        warnMessage.setText(desc);
        // The left button only closes the dialog; the callback fires only from the right button.
        Dialog_Left.setOnClickListener(v -> dialog.dismiss());
        Dialog_Right.setOnClickListener(v -> {
            // The callback runs with type 0 and an empty message before the dialog closes.
            superAutoHumenInterface.operateSuccess(0, "");
            dialog.dismiss();

        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //往activity集合添加当前activitiy
        ActivityCollector.addActivity(this);
    }


    /**
     * 判断是否已经连接
     *
     * @return
     */
    protected boolean isConnectPrint() {
        // With no service yet, one is built from the saved device name and this call reports
        // false; later calls ask that instance. If no device is saved, the service stays null and
        // every call returns false.
        if(printDataService == null){
            //未连接时需要初始化才能判断无需使用上次实例化的对断
            initPrint();
            return false;
        }
        return printDataService.connect();
    }

    /**
     * 判断是否已经连接
     *
     * @return
     */
    protected boolean isUsbConnectPrint() {
        return UsbPrintUtils.getInstance().isConnectUsbDevice();
    }

    /**
     * 初始化打印机
     */
    protected void initPrint() {
        // An empty saved name leaves the shared service as it was; otherwise a new service, built
        // on the application context, replaces it.
        if (!"".equals(getPrintDevice())) {
            printDataService = new PrintDataService(getApplicationContext(), getPrintDevice());
        }
    }
    /**
     * 初始化USB打印机
     */
    protected void initUsbPrint() {
        //判断是否连接上指定设备（只获取打印商品小票类的设备）
        UsbPrintUtils.getInstance().initUsbDevice(this);
        UsbPrintUtils.getInstance().connectUsbDevice();
    }
    /**
     * 发送打印数据到蓝牙打印机
     */
    protected boolean send(OrderDetailOutListEntity entity) {
        // Needs printDataService set by initPrint or isConnectPrint; with none it throws
        // NullPointerException.
        return printDataService.send(entity);
    }
    /**
     * 发送打印数据到USB打印机
     */
    protected boolean sendUsb(OrderDetailOutListEntity entity) {
        return UsbPrintUtils.getInstance().send(entity);
    }

    /**
     * 断开蓝牙打印机
     */
    protected void disConnect() {
        if (printDataService != null){
            PrintDataService.disconnect();
        }
    }
    /**
     * 关闭USB打印机
     */
    protected void disUsbConnect() {
        UsbPrintUtils.getInstance().close();
    }

    protected void HideTitle() {
        // The only place sp is assigned; requestWindowFeature must run before setContentView to
        // take effect.
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BKBApplication getApp() {
        application = (BKBApplication) getApplicationContext();
        return application;
    }

    /**
     * 获取当前连接的打印机
     *
     * @return 返回打印机的名称。
     */
    public String getPrintDevice() {
        // Empty string when no Bluetooth printer was saved, which initPrint treats as nothing to
        // connect.
        return sp.getString("blueDevice", "");
    }
    /**
     * 返回需要打印的小票数量。
     * @return 打印的小票数量
     */
    public int getPrintNum() {
        // Defaults to one receipt when printNum was never saved.
        return sp.getInt("printNum", 1);
    }

    protected int getScreanWidth() {// 获取屏幕的宽度
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        return screenWidth;
    }


    protected int getScreanHeight() {// 获取屏幕的高度
        Display display = getWindowManager().getDefaultDisplay();
        int screenHeight = display.getHeight();
        return screenHeight;
    }

    /** 关闭软键盘 **/
    public void closeInputMethod() {
        //得到InputMethodManager的实例
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //关闭软键盘，已隐藏时不做任何事
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * 显示对话框
     *
     * @param title
     * @param message
     * @param OKText
     * @param Cancel
     * @param top
     * @param bom
     */
    public void showAlertDialog(String title, String message, String OKText, String Cancel, OnClickListener top, OnClickListener bom) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton(OKText, top).setNegativeButton(Cancel, bom).show();
    }


    /**
     * 全屏
     */
    protected void fullScrean() {
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
        dismissProgressDialog();
        // Set after the dismiss, so a timer thread that wakes later skips dismissing a dialog
        // whose activity is gone.
        destroyed = true;
    }

    public void showMsg(String msg) {
        BKBApplication.showToast(msg);
    }

    public void showAlert(String msg) {
        // Both buttons get empty listeners, so either one just closes the dialog.
        showAlertDialog("\u5a13\u2545\u0398\u93bb\u612e\u305a", msg, "\u7ead\ue1bc\u757e", "\u9359\u6828\u79f7", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }


    /**
     * 显示提示框
     */
    public void showLoadingProgressDialog() {
        showProgressDialog("Loading. Please wait...");
    }

    public void showProgressDialog(CharSequence message) {
        // Defaults to closing the dialog after 5000 ms.
        showProgressDialog(message, 5000);
    }

    /**
     * One ProgressDialog per activity is reused, and every call starts its own timer thread; only
     * the latest call's timer closes the dialog.
     */
    public void showProgressDialog(CharSequence message, final int time) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }
        // These settings are re-applied on every call: neither a touch outside nor Back closes the
        // dialog, because the key listener swallows Back.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(keylistener);
        progressDialog.setMessage(message);
        progressDialog.show();
        // Each call starts a new timer thread and stores it here, taking over from any earlier
        // timer.
        progressTimer = new Thread(){
            @Override
            public void run() {
                try {
                    sleep(time);
                } catch (InterruptedException e) {
                    // An interrupt cancels the dialog at once; the ownership check below still
                    // runs afterwards.
                    progressDialog.cancel();
                }
                // Only the latest timer dismisses the dialog. For example, calls at 0 s and 3 s
                // with 5000 ms each close it at 8 s, because the first timer finds progressTimer
                // pointing at the second thread and exits.
                if (progressTimer == this) {
                    dismissProgressDialog();
                }
            }
        };
        progressTimer.start();

    }

    public void dismissProgressDialog() {
        // Does nothing before the first show or after onDestroy.
        if (progressDialog != null && !destroyed) {
            progressDialog.dismiss();
        }
    }

    protected int getVersionCode() {
        // Falls back to 0 when the package lookup fails.
        int versionCode = 0;
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packInfo.versionCode;
            return versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    // 存数据
    public void save(String key, String val) {
        Editor editor = sp.edit();
        editor.putString(key, val);
        // commit writes synchronously and its result is dropped here; saveForResult returns it
        // instead.
        editor.commit();
    }

    // 存数据result
    public boolean saveForResult(String key, String val) {
        Editor editor = sp.edit();
        editor.putString(key, val);
        // True when the new value reached persistent storage.
        return editor.commit();
    }

    // 取数据
    public String get(String key) {
        return sp.getString(key, "");
    }


    public void save(String key, Integer val) {
        Editor editor = sp.edit();
        editor.putInt(key, val);
        editor.commit();
    }


    public void saveShopId(String shopId){
        save("shopId",shopId);
    }

    public void saveShopName(String shopName){
        save("shopName",shopName);
    }


    public String getShopName(){
        // A stored "null" text or a blank value both count as no name and give an empty string;
        // any other stored value comes back untrimmed.
        if (!"null".equals(sp.getString("shopName",""))
                && !"".equals(sp.getString("shopName","").trim()))
        {
            return sp.getString("shopName","");
        }
             return "";
    }

    public String getShopId() {
        // Missing, blank or "null" ids all give "0"; for example, a stored " " gives "0" and a
        // stored "12" gives "12".
        if (!"null".equals(sp.getString("shopId", "")) && !"".equals(sp.getString("shopId", "").trim())) {
            return sp.getString("shopId", "0");
        }
        return "0";
    }

    public void saveRemark(String remark) {
        save("remark", remark);
    }

    public String getRemark() {
        return sp.getString("remark", "");
    }

    @Override
    public void onStart(Call call) {
        // Every request that uses this listener shows the dialog, and onEnd dismisses it; the
        // dialog's 5000 ms timer closes it anyway if onEnd comes later.
        showProgressDialog("正在请求中...");
    }

    @Override
    public void onSucceed(Object result) {
        if (result instanceof BaseResponse) {

        } else {

        }
    }

    @Override
    public void onFail(Exception e) {
        // Failures surface only as a short toast of the exception message.
        ToastUtils.showShort(e.getMessage());
    }


    @Override
    public void onEnd(Call call) {
        dismissProgressDialog();
    }

}
