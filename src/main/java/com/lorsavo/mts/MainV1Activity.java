/*
 * Setup and device-test screen for a cashier app. It edits the scale's serial port path and three
 * persisted switches, connects and tests a USB printer, and opens other setup screens. The scale
 * test opens the serial port at 9600 baud and starts a reader thread; the thread posts connection
 * status and trimmed readings through EventBus, and main-thread subscribers display them. Key
 * events other than a few system keys go to a scan-gun helper, and scanned codes that match none
 * of the ignore rules open an order detail screen. On destroy it unregisters, closes the port and
 * printer, and posts a printer reconnect event.
 */
package com.lorsavo.mts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import android_serialport_api.SerialPort;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chanlaituan.mall.R;
import com.lorsavo.dialog.ScaleTransDialog;
import com.lorsavo.model.ScaleConnectStatusEvent;
import com.lorsavo.model.ScaleEvent;
import com.lorsavo.model.event.ReconnectUsbPrintEvent;
import com.lorsavo.print.CommonUsbPrintActivity;
import com.lorsavo.util.ScanGunKeyEventHelper;
import com.lorsavo.util.StringUtil;
import com.lorsavo.util.UsbPrinter;
import com.king.zxing.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainV1Activity extends AbstractActivity implements ScanGunKeyEventHelper.OnScanSuccessListener{
    private EditText etScalePort;
    private Button btnSavePort;

    private TextView tvScaleStatus;
    private Button btnConnectTest;
    private TextView tvScaleWeight;
    private UsbPrinter usbPrinter;
    private ScanGunKeyEventHelper mScanGunKeyEventHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HideTitle();
        setContentView(R.layout.activity_main_v1);
        // The scan helper gathers key events into a full code and calls onScanSuccess once one is
        // caught.
        mScanGunKeyEventHelper = new ScanGunKeyEventHelper();
        mScanGunKeyEventHelper.setOnBarCodeCatchListener(this);
        // Registration lets scaleEvent and scaleConnectStatusEvent receive posts from the reader
        // thread; onDestroy unregisters.
        EventBus.getDefault().register(this);
        initView();
    }


    private void initView() {
        etScalePort = findViewById(R.id.et_scale_port);
        btnSavePort = findViewById(R.id.btn_save_port);
        tvScaleStatus = findViewById(R.id.tv_scale_status);
        btnConnectTest = findViewById(R.id.btn_scale_connect_test);
        tvScaleWeight = findViewById(R.id.tv_scale_weight);

        // Saving only persists the path. It takes effect on the next connect test, because
        // closeSerialPort clears the port and getSerialPort reads the path again.
        btnSavePort.setOnClickListener((v)->{
            SPUtils.getInstance().put("sp_port_address",etScalePort.getText().toString());
        });

        // The default path is only shown here; getSerialPort persists it if a port is opened
        // without a saved value.
        String port = SPUtils.getInstance().getString("sp_port_address","");
        if(TextUtils.isEmpty(port)){
            port ="/dev/ttyS3";
        }
        etScalePort.setText(port);

        // Defaults differ per switch: SP_SW_CHECK starts on, while the QR code and USB camera
        // switches start off.
        boolean printAfterPay = SPUtils.getInstance().getBoolean("SP_SW_CHECK", true);
        Switch swPrintAfterPay = findViewById(R.id.swcheck);
        swPrintAfterPay.setChecked(printAfterPay);
        // Each switch writes its checked state straight to its own key, so the value holds on the
        // next visit.
        swPrintAfterPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SPUtils.getInstance().put("SP_SW_CHECK", true);
                }else {
                    SPUtils.getInstance().put("SP_SW_CHECK", false);
                }
            }
        });
        boolean isPrintQrcode = SPUtils.getInstance().getBoolean("SP_SW_PRINT_QRCODE_CHECK", false);
        Switch swQrcode = findViewById(R.id.sw_qrcode);
        swQrcode.setChecked(isPrintQrcode);
        swQrcode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SPUtils.getInstance().put("SP_SW_PRINT_QRCODE_CHECK", true);
                }else {
                    SPUtils.getInstance().put("SP_SW_PRINT_QRCODE_CHECK", false);
                }
            }
        });


        boolean useUsbCamera = SPUtils.getInstance().getBoolean("SP_SW_CHECK_SUB", false);
        Switch swUsbCamera = findViewById(R.id.swcheckcamre);
        swUsbCamera.setChecked(useUsbCamera);
        swUsbCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SPUtils.getInstance().put("SP_SW_CHECK_SUB", true);
                }else {
                    SPUtils.getInstance().put("SP_SW_CHECK_SUB", false);
                }
            }
        });

        // Closes any open port and reader before opening again, so the test always uses the
        // currently saved path rather than a cached port.
        btnConnectTest.setOnClickListener((v)->{
            closeSerialPort();
            initScalePort();
        });
        EditText etPrintText = findViewById(R.id.et_print_txt);
        Button btnPrintTest = findViewById(R.id.btn_print_test);
        Button btnConnectPrint = findViewById(R.id.btn_connect_print);

        // Closes the printer held so far before fetching and initialising again, so repeated taps
        // don't leave an earlier connection open.
        btnConnectPrint.setOnClickListener((v)->{
            if(usbPrinter != null){
                usbPrinter.close();
            }
            usbPrinter = UsbPrinter.getInstance();
            usbPrinter.initPrinter(this);
        });

        // The print test does nothing until the connect button has been pressed once.
        btnPrintTest.setOnClickListener((v)->{
            if(usbPrinter != null){
                usbPrinter.printTextNewLine(etPrintText.getText().toString());
            }
        });

        findViewById(R.id.btn_main_blueTooth_Setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainV1Activity.this,BluetoothActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_main_blueTooth_Setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainV1Activity.this,BluetoothActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_setting_cprint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainV1Activity.this, CommonUsbPrintActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the web view with a fixed page address passed as the "url" extra.
                Intent intent=new Intent(MainV1Activity.this,WebviewActivity.class);
                intent.putExtra("url", "http://admin.example/shop/index");
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_ai_study).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScaleTransDialog scaleTransDialog = new ScaleTransDialog(MainV1Activity.this);
                scaleTransDialog.show();
            }
        });

        findViewById(R.id.btn_sub_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MainV1Activity.this,SubOrderActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_exit).setOnClickListener((v)->{
            this.finish();
        });
    }

    /**
     * On success no status is posted here; it is posted only once the reader receives data. Any
     * Throwable, including errors from opening the native port, marks the scale closed, posts that
     * status and shows a toast with the message.
     */
    private void initScalePort(){
        try {
            mSerialPort = getSerialPort();
            //获取打开的串口中的输出流，对应的是单片机的输入流
            mOutputStream = mSerialPort.getOutputStream();

            //获取打开的串口中的输入流，对应的是单片机的输出流
            mInputStream = mSerialPort.getInputStream();
            mReadThread = new ReadThread();
            mReadThread.start();

        } catch (Throwable e) {
            isOpen = false;
            EventBus.getDefault().post(new ScaleConnectStatusEvent(isOpen));
            Log.e("=============", "SecurityException: "+e.getMessage());
            ToastUtils.showShort("电子秤初始化失败,电子秤暂时无法使用,请联系开发人员: "+e.getMessage());
        }
    }


    /*********************串口部分*************************/
    protected SerialPort mSerialPort;
    /**
     * State shared by the UI thread, which opens and closes the port, and ReadThread, which reads
     * mInputStream and sets isOpen.
     */
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    /**
     * True only after a non-empty read; each status event carries its current value.
     */
    private boolean isOpen = false;


    /**
     * Opens the port lazily and reuses it until closeSerialPort clears it. When no path is saved,
     * the default is both used and persisted, so the settings field and the port agree afterwards.
     * The trailing 0 is the flags argument.
     */
    public SerialPort getSerialPort() throws Throwable {
        if (mSerialPort == null) {
            /* Open the serial port */
            //未配置串口时使用默认串口，波特率9600
            String port = SPUtils.getInstance().getString("sp_port_address","");
            if(TextUtils.isEmpty(port)){
                port ="/dev/ttyS3";
                SPUtils.getInstance().put("sp_port_address",port);
            }
            mSerialPort = new SerialPort(new File(port), 9600, 0);
        }
        return mSerialPort;
    }

    /**
     * Interrupts the reader before closing the port, then nulls the port so the next getSerialPort
     * opens a new one.
     */
    public void closeSerialPort() {
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * Each read fills at most 64 bytes. A non-empty chunk posts a connected status and then the
     * chunk with CR and LF removed and trimmed; for example, the bytes " 12.5\r\n" give a
     * ScaleEvent of "12.5". Events follow read boundaries, so one reading may arrive split across
     * two events.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                int size;
                try {
                    byte[] buffer = new byte[64];
                    // Without an input stream the thread reports the scale as closed and ends.
                    if (mInputStream == null) {
                        isOpen = false;
                        EventBus.getDefault().post(new ScaleConnectStatusEvent(isOpen));
                        return;
                    }

                    // Blocks until the port delivers bytes or fails.
                    size = mInputStream.read(buffer);
                    if (size > 0) {
                        isOpen = true;
                        EventBus.getDefault().post(new ScaleConnectStatusEvent(isOpen));
                        String lstrRcv = new String(buffer, 0, size)
                                .replace("\n", "").replace("\r", "");
                        EventBus.getDefault().post(new ScaleEvent(lstrRcv.trim()));
                    }
                } catch (IOException e) {
                    // closeSerialPort interrupts this thread before it closes the port, so that
                    // failure is no lost scale, and a newer thread may already be reading.
                    if (isInterrupted()) {
                        return;
                    }
                    isOpen = false;
                    EventBus.getDefault().post(new ScaleConnectStatusEvent(isOpen));
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /*********************串口部分*************************/

    public void doTest(View view) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scaleEvent(ScaleEvent scaleEvent) {
        // Only values that StringUtil.isNumber accepts are shown, with a gram suffix; "12.5" shows
        // as "12.5g". Other chunks leave the last weight on screen.
        if (StringUtil.isNumber(scaleEvent.getCalc())) {
            tvScaleWeight.setText(String.format("%sg",scaleEvent.getCalc()));
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scaleConnectStatusEvent(ScaleConnectStatusEvent scaleConnectStatusEvent) {
        // Shows success or failure from the posted flag.
        tvScaleStatus.setText(scaleConnectStatusEvent.getIsSuccess() ? "成功" : "失败");
    }

    @Override
    protected void onDestroy() {
        disConnect();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
        // Releases the serial port and the shared printer; the cashier then reconnects the printer.
        clearDevice();
        EventBus.getDefault().post(new ReconnectUsbPrintEvent());
        LogUtils.d("关闭:MainV1Activity");
    }
    private void clearDevice() {
        //清理串口
        closeSerialPort();
        //清理打印机
        if(usbPrinter != null){
            usbPrinter.close();
        }
    }
    /**
     * A code is ignored if it contains COUPON or USER, or is exactly 18 characters starting with
     * 10 to 15, or is 16 to 24 characters starting with 12 or 25 to 30. Anything else is treated
     * as an order id. For example, an 18-character code starting with 13 is ignored, while a
     * 12-character code opens CheckOutOrderDetailActivity. The length checks come before
     * substring, so short codes are never cut.
     */
    private void scanResult(String barcode) {
        if (barcode.contains("COUPON")
                || barcode.contains("USER")
                || (barcode.length()==18  &&("10".equals(barcode.substring(0,2))
                || "11".equals(barcode.substring(0,2))
                || "12".equals(barcode.substring(0,2))
                || "13".equals(barcode.substring(0,2))
                || "14".equals(barcode.substring(0,2))
                || "15".equals(barcode.substring(0,2))))
                || (barcode.length()>=16 && barcode.length()<=24 && ("25".equals(barcode.substring(0,2))
                || "26".equals(barcode.substring(0,2))
                || "12".equals(barcode.substring(0,2))
                || "27".equals(barcode.substring(0,2))
                || "28".equals(barcode.substring(0,2))
                || "29".equals(barcode.substring(0,2))
                || "30".equals(barcode.substring(0,2))))) {//不是订单号，不处理
        }else{
            Intent intent=new Intent(this,CheckOutOrderDetailActivity.class);
            intent.putExtra("orderId", barcode);
            startActivity(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back, home, search, power, volume and delete keep normal handling. Every other hardware
        // key event, down or up, goes only to the scan helper and is consumed, so views on this
        // screen don't receive it.
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_SEARCH
                || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_DEL) {
            return super.dispatchKeyEvent(event);
        }
        mScanGunKeyEventHelper.analysisKeyEvent(event);
        return true;
    }

    @Override
    public void onScanSuccess(String barcode) {
        Log.d("================result", barcode);
        scanResult(barcode);
    }
}
