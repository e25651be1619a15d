/*
 * Drives a USB label printer from a counter screen. A scan gun or a manual-entry dialog supplies a
 * barcode, the server is asked for the matching goods, and a label with name, unit, prices and
 * barcode is built as LabelCommand bytes and sent to the connection held in slot id of
 * DeviceConnFactoryManager. Layout settings are kept as one string under the key "printSet" in
 * BKBApplication. That string is parsed into a PrintSet in onCreate to fill the setting fields,
 * again before every print, and the save button writes it back. Connecting goes through a
 * device-list screen, then either opens the device directly or waits for the USB permission
 * broadcast handled by usbPermissionReceiver.
 */
package com.lorsavo.print;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.chanlaituan.mall.R;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.HttpCallback;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.request.PostRequest;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.dialog.InputDialog;
import com.lorsavo.dialog.PendingVipDialog;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.util.ScanGunKeyEventHelper;
import com.tools.command.EscCommand;
import com.tools.command.LabelCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class CommonUsbPrintActivity extends AppCompatActivity implements ScanGunKeyEventHelper.OnScanSuccessListener, OnHttpListener, View.OnFocusChangeListener {
    /**
     * Kept only while a permission request is pending; its action string must match the filter
     * registered for usbPermissionReceiver or the grant is never seen.
     */
    private PendingIntent mPermissionIntent;
    /**
     * Created in initTTS and shut down in onDestroy, so speech is only available between those two
     * calls.
     */
    private TextToSpeech textToSpeech =null;
    private ScanGunKeyEventHelper mScanGunKeyEventHelper;
    private String TAG ="PRINT_LOG";
    private EditText etProductCode;
    private UsbManager usbManager;
    /**
     * Index into the DeviceConnFactoryManager array; connecting, printing, calibrating and closing
     * all use this same slot, so they always talk to the one printer opened here.
     */
    private int id = 0;
    private int length = 1;

    /* 打印界面 */
    EditText et_setting_width =null; //宽度
    EditText et_setting_height=null;    //高度
    EditText et_setting_interval =null; // 间隙
    EditText et_setting_gn_x =null; // 品名x
    EditText et_setting_gn_y = null;   // 品名y
    EditText et_setting_unit_y =null; // 打印规格y
    EditText et_setting_unit_x=null;  // 打印规格x
    EditText et_setting_yj_x =null;   // 原价x
    EditText et_setting_yj_y=null;    // 原价y
    EditText et_setting_hy_x =null; // 会员价x
    EditText et_setting_hy_y=null;    // 会员y
    EditText et_setting_bar_x = null; // 条形码x
    EditText et_setting_bar_y =null; // 条形码y
    EditText et_setting_bar_h=null; // 条形码h
    EditText et_setting_sn_x =null; // 编号x
    EditText et_setting_sn_y=null; // 编号y
    SeekBar sb_setting_gn_size =null; // 品名字体大小
    SeekBar sb_setting_unit_size =null; // 打印规格字体大小
    SeekBar sb_setting_yj_seize =null; // 原价字体大小
    SeekBar sb_setting_hy_size =null; // 会员字体大小

    private InputDialog inputDialog ;//手工输入条码
    /**
     * Answers the broadcast sent back after usbManager.requestPermission; the device is connected
     * only when the system both names a device and reports the permission as granted, and a denial
     * is ignored without a message.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                usbConn(device);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_common_usb_print);

        etProductCode = findViewById(R.id.etProductCode);
        // The product-code field cannot take focus; scanned digits arrive through dispatchKeyEvent
        // and the scan helper instead of being typed into a view.
        etProductCode.setFocusable(false);
        usbManager= (UsbManager) getSystemService(Context.USB_SERVICE);
        // From Android 13 a runtime-registered receiver must declare whether it is exported, so
        // the three-argument form is used there and the older form below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, new IntentFilter("com.usb.printer.USB_PERMISSION"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(usbPermissionReceiver, new IntentFilter("com.usb.printer.USB_PERMISSION"));
        }

        // The helper collects the key events passed to it by dispatchKeyEvent and reports a
        // finished code through onScanSuccess on this activity.
        mScanGunKeyEventHelper = new ScanGunKeyEventHelper();
        //设置监听回调
        mScanGunKeyEventHelper.setOnBarCodeCatchListener(this);
        //处理保存的打印设置
       String printStr=BKBApplication.get("printSet");
       // Starts from PrintSet's own defaults and overwrites them only when a non-empty saved
       // string exists, so a first run still shows usable values.
       PrintSet printSet = new PrintSet();
       if(printStr!=null&&!"".equals(printStr)){
           Log.i(TAG,"====找到緩存"+printStr);
           printSet.toInteger(printStr);
       }
        //设置项
         et_setting_width = findViewById(R.id.et_setting_width);
         et_setting_width.setOnFocusChangeListener(this);
         et_setting_height=findViewById(R.id.et_setting_height);
         et_setting_interval = findViewById(R.id.et_setting_interval); // 间隙
         et_setting_gn_x =  findViewById(R.id.et_setting_gn_x);// 品名x
         et_setting_gn_y =   findViewById(R.id.et_setting_gn_y);   // 品名y
         et_setting_unit_y =  findViewById(R.id.et_setting_unit_y); // 打印规格y
         et_setting_unit_x=  findViewById(R.id.et_setting_unit_x);  // 打印规格x
         et_setting_yj_x =  findViewById(R.id.et_setting_yj_x);   // 原价x
         et_setting_yj_y=   findViewById(R.id.et_setting_yj_y);    // 原价y
         et_setting_hy_x =  findViewById(R.id.et_setting_hy_x); // 会员价x
         et_setting_hy_y=   findViewById(R.id.et_setting_hy_y);    // 会员y
         et_setting_bar_x =  findViewById(R.id.et_setting_bar_x); // 条形码x
         et_setting_bar_y =  findViewById(R.id.et_setting_bar_y); // 条形码y
         et_setting_bar_h =  findViewById(R.id.et_setting_bar_h); // 条形码h
         et_setting_sn_x =  findViewById(R.id.et_settting_sn_x); // 编号x
         et_setting_sn_y =   findViewById(R.id.et_setting_sn_y); // 编号y
         sb_setting_gn_size = findViewById(R.id.sb_setting_gn_size); // 品名字体大小
         sb_setting_unit_size =    findViewById(R.id.sb_setting_unit_size); // 打印规格字体大小
         sb_setting_yj_seize =    findViewById(R.id.sb_setting_yj_seize); // 原价字体大小
         sb_setting_hy_size =  findViewById(R.id.sb_setting_hy_size); // 会员字体大小


        //设置保存文件值
        et_setting_width.setText(printSet.et_setting_width+"");
        // Each value is turned into text with +"" so the fields show the same numbers that
        // getValue later parses back with Integer.parseInt.
        et_setting_height.setText(printSet.et_setting_height+"");
        et_setting_interval .setText(printSet.et_setting_interval+"");
        et_setting_gn_x .setText(printSet.et_setting_gn_x+"");
        et_setting_gn_y.setText(printSet.et_setting_gn_y+"");
        et_setting_unit_y .setText(printSet.et_setting_unit_y+"");
        et_setting_unit_x.setText(printSet.et_setting_unit_x+"");
        et_setting_yj_x .setText(printSet.et_setting_yj_x+"");
        et_setting_yj_y.setText(printSet.et_setting_yj_y+"");
        et_setting_hy_x .setText(printSet.et_setting_hy_x+"");
        et_setting_hy_y.setText(printSet.et_setting_hy_y+"");
        et_setting_bar_x .setText(printSet.et_setting_bar_x+"");
        et_setting_bar_y.setText(printSet.et_setting_bar_y+"");
        et_setting_bar_h .setText(printSet.et_setting_bar_h+"");
        et_setting_sn_x .setText(printSet.et_setting_sn_x+"");
        et_setting_sn_y.setText(printSet.et_setting_sn_y+"");

        // Font sizes live on seek bars rather than text fields, so they are restored as progress
        // and read back with getSValue.
        sb_setting_gn_size .setProgress(printSet.sb_setting_gn_size);// 品名字体大小
        sb_setting_unit_size.setProgress(printSet.sb_setting_unit_size);  // 打印规格字体大小
        sb_setting_yj_seize .setProgress(printSet.sb_setting_yj_seize); // 原价字体大小
        sb_setting_hy_size.setProgress(printSet.sb_setting_hy_size); // 会员字体大小


        // Every coordinate field opens a number dialog on focus changes instead of taking typed
        // input; the seek bars have no such listener.
        et_setting_width.setOnFocusChangeListener(this);
        et_setting_height.setOnFocusChangeListener(this);
        et_setting_interval.setOnFocusChangeListener(this); // 间隙
        et_setting_gn_x .setOnFocusChangeListener(this);// 品名x
        et_setting_gn_y.setOnFocusChangeListener(this);   // 品名y
        et_setting_unit_y .setOnFocusChangeListener(this); // 打印规格y
        et_setting_unit_x.setOnFocusChangeListener(this);  // 打印规格x
        et_setting_yj_x .setOnFocusChangeListener(this);  // 原价x
        et_setting_yj_y.setOnFocusChangeListener(this);    // 原价y
        et_setting_hy_x .setOnFocusChangeListener(this); // 会员价x
        et_setting_hy_y.setOnFocusChangeListener(this);    // 会员y
        et_setting_bar_x .setOnFocusChangeListener(this); // 条形码x
        et_setting_bar_y.setOnFocusChangeListener(this); // 条形码y
        et_setting_bar_h .setOnFocusChangeListener(this); // 条形码h
        et_setting_sn_x .setOnFocusChangeListener(this); // 编号x
        et_setting_sn_y.setOnFocusChangeListener(this); // 编号y

        // Speech setup runs last; until its asynchronous onInit reports success, the language and
        // rate are not yet set.
        initTTS();
    }

    /**
     * 跳转检测usb设备界面
     */
    public void openUSBConnectPan(View view) {
        //此处跳转到检查usb连接界面
        Intent intent = new Intent(this,UsbDeviceList.class);
        // Request code 2 is the value onActivityResult checks to know the reply carries a chosen
        // USB device name.
        startActivityForResult(intent,2);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // These system and delete keys keep their normal handling; any other key is handed to the
        // scan helper and consumed by returning true, so it does not reach focused views along
        // this path.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_SEARCH
                || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_DEL) {
            // 系统按键交给默认处理
            return super.dispatchKeyEvent(event);
        }
        mScanGunKeyEventHelper.analysisKeyEvent(event);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
        // The receiver is unregistered and the port closed before TTS shutdown; the port release
        // goes through closeport, which does nothing if no port is open.
        unregisterReceiver(usbPermissionReceiver);
        closeport();
        // textToSpeech is set in onCreate through initTTS, so it is non-null by the time the
        // activity is destroyed.
        textToSpeech.shutdown();
    }

    public void btnLabelPrint(View view) {
        showInputDialog();
    }
    private void initTTS(){
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                // On any status other than SUCCESS nothing is configured and no message is shown;
                // later speak calls then rely on the engine's defaults.
                if (status == TextToSpeech.SUCCESS) {
                    //设置音调，值越大声音越尖，值越小则变成男声 1.0是常规
                    textToSpeech.setPitch(1.0f);
                    //setSpeechRate设置语速，默认为1.0f
                    textToSpeech.setSpeechRate(1.0f);
                    // A missing or unsupported Chinese voice only produces a toast; the engine is
                    // kept and speak calls still go through.
                    int result = textToSpeech.setLanguage(Locale.CHINA);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(CommonUsbPrintActivity.this, "不支持朗读播报功能", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    /**
     * QUEUE_FLUSH drops any message still being spoken, so repeated failed scans do not pile up;
     * the id is only a label for progress callbacks.
     */
    private void starAutoTTS(String str , String id){
        //唯一标识，String类型，在onDone,onError,onStart回调中进行回应
        //QUEUE_FLUSH 清空队列后立即播报
        textToSpeech.speak(str, TextToSpeech.QUEUE_FLUSH,null,id);

    }

    /**
     * 根据条码查询商品并打印标签
     */
    private void searchGoods(String key, int type,double costPrice) {
        Log.i(TAG,"====KEY:"+key);
        HashMap<String, String> map = new HashMap<>();
        map.put("key", key);
        // The request body is a JSON object with a single "key" entry holding the scanned or typed
        // code.
        PostRequest postRequest = EasyHttp.post(this)
                .api(ServerApi.GOODS_INFO)
                .body(new JsonBody(GsonUtils.toJson(map)));
        postRequest.request(new HttpCallback<GoodsEntity>(this) {
            @Override
            public void onSucceed(GoodsEntity goodsEntity) {
                super.onSucceed(goodsEntity);
                List<GoodsEntity.DataBean> data = goodsEntity.getData();
                // Three outcomes: no match speaks a not-found message, exactly one match prints a
                // label, and several matches speak a message and print nothing.
                if (data.isEmpty()) {
                    starAutoTTS("暂未找到商品","notFoundGoods");
                } else {
                    //检查是是否找到只有一个商品
                    if (1==data.size()) {
                        GoodsEntity.DataBean dataBean = data.get(0);
                        //判断单位而转换
                        if("克".equals(dataBean.getGoods_unit())){
                            // Goods sold by the gram are relabelled per 斤 by multiplying both
                            // prices by 500; for example a per-gram unit price of 0.1 becomes
                            // 50.0.
                            dataBean.setGoods_unit("斤");
                            dataBean.setUnit_price(dataBean.getUnit_price()*500);
                            dataBean.setRetail_price(dataBean.getRetail_price()*500);
                        }

                        // 1.获取存储的打印的设置,没有则使用默认
                        String printStr=BKBApplication.get("printSet");
                        // Settings are reloaded from storage for each print, so a save made after
                        // onCreate takes effect on the next scan; the fixed text passed as set is
                        // printed where the 编号 coordinates point.
                        PrintSet printSet = new PrintSet();
                        if(printStr!=null&&!"".equals(printStr)){
                            Log.i(TAG,"====找到緩存"+printStr);
                            printSet.toInteger(printStr);
                        }
                        // 2. 调用打印方法
                        sendLabel("示例门店", dataBean.getGoods_unit(), dataBean.getName(), dataBean.getUnit_price(), dataBean.getRetail_price(), dataBean.getGoods_sn(),printSet);
                    } else {
                        // The same utterance id as the not-found message is reused; only the
                        // spoken text differs.
                        starAutoTTS("商品过多，现在暂时支持一次打印。","notFoundGoods");
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                // A failed request speaks the same message as an empty result, so the operator
                // cannot tell a network error from an unknown code.
                starAutoTTS("暂未找到商品","notFoundGoods");
            }
        });

    }

    private Integer getValue(EditText editText){
            String text = editText.getText().toString();
            // The field must hold a plain integer; empty or non-numeric text makes parseInt throw,
            // and the save reports it before anything is stored.
            return Integer.parseInt(text);
    }
    private Integer getSValue(SeekBar seekBar){
        return seekBar.getProgress();
    }
    /**
     * 处理打印一张、校准和保存打印设置按钮
     */
    public void onClickView(View v) {
        // 1.获取存储的打印的设置,没有则使用默认
       String printStr=BKBApplication.get("printSet");
       PrintSet printSet = new PrintSet();
       if(printStr!=null&&!"".equals(printStr)){
           Log.i(TAG,"====找到緩存"+printStr);
           printSet.toInteger(printStr);
       }
        Log.i(TAG,"===="+v.getId()+printSet);
        LabelCommand tsc = new LabelCommand();
        // The connection check runs before the button is identified, so print-one, calibrate and
        // save all need a connected printer, and each one stops with this toast when the slot is
        // empty.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
            BKBApplication.showToast("打印机未连接！");
            return;
        }
        if(v.getId()==R.id.btn_print_one){
            Log.i(TAG,"====打印一张");
            // With all text null and both prices 0.0, sendLabel adds only the size, gap, direction
            // and print commands, so this feeds one blank label using the current saved layout.
            sendLabel(null,null,null,0.0, 0.0,null,printSet);
        }else if(v.getId()==R.id.btn_setting_jx){
            Log.i(TAG,"====校准");
            // Calibration sends only the home command, built on the empty tsc created above and
            // sent without any size or print commands.
            tsc.addHome();
            Vector<Byte> datas = tsc.getCommand();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
        }else if(v.getId()==R.id.btn_save_print_config){
            // Values are read fresh from the views through findViewById, not from the fields or
            // from the PrintSet loaded above; since getValue throws on the first bad field,
            // nothing is stored unless all sixteen fields parse.
            PrintSet printSets=new PrintSet();
            // A field that holds no whole number stops the save with a message; nothing is stored.
            try {
            //执行保存
            //设置值
             Integer et_setting_width = getValue(findViewById(R.id.et_setting_width)) ;
             Integer et_setting_height = getValue(findViewById(R.id.et_setting_height));
             Integer et_setting_interval = getValue(findViewById(R.id.et_setting_interval));  // 间隙
             Integer et_setting_gn_x = getValue(findViewById(R.id.et_setting_gn_x));  // 品名x
             Integer et_setting_gn_y =getValue(findViewById(R.id.et_setting_gn_y));  // 品名y
             Integer et_setting_unit_y = getValue(findViewById(R.id.et_setting_unit_y)); // 打印规格y
             Integer et_setting_unit_x = getValue(findViewById(R.id.et_setting_unit_x)); // 打印规格x
             Integer et_setting_yj_x = getValue(findViewById(R.id.et_setting_yj_x)); // 原价x
             Integer et_setting_yj_y = getValue(findViewById(R.id.et_setting_yj_y)); // 原价y
             Integer et_setting_hy_x = getValue(findViewById(R.id.et_setting_hy_x)); // 会员价x
             Integer et_setting_hy_y = getValue(findViewById(R.id.et_setting_hy_y)); // 会员y
             Integer et_setting_bar_x = getValue(findViewById(R.id.et_setting_bar_x)); // 条形码x
             Integer et_setting_bar_y = getValue(findViewById(R.id.et_setting_bar_y)); // 条形码y
             Integer et_setting_bar_h = getValue(findViewById(R.id.et_setting_bar_h)); // 条形码h
             Integer et_setting_sn_x = getValue(findViewById(R.id.et_settting_sn_x)); //编号x
             Integer et_setting_sn_y = getValue(findViewById(R.id.et_setting_sn_y)); // 编号y
            Integer sb_setting_gn_size = getSValue(findViewById(R.id.sb_setting_gn_size)); // 品名字体大小
            Integer sb_setting_unit_size = getSValue(findViewById(R.id.sb_setting_unit_size)); // 打印规格字体大小
            Integer sb_setting_yj_seize = getSValue(findViewById(R.id.sb_setting_yj_seize)); // 原价字体大小
            Integer sb_setting_hy_size = getSValue(findViewById(R.id.sb_setting_hy_size)); // 会员字体大小

            //参数设置
            printSets.et_setting_width=et_setting_width;
            printSets.et_setting_height=et_setting_height;
            printSets.et_setting_interval = et_setting_interval; // 间隙
            printSets.et_setting_gn_x = et_setting_gn_x;  // 品名x
            printSets. et_setting_gn_y = et_setting_gn_y;  // 品名y
           printSets. et_setting_unit_y = et_setting_unit_y; // 打印规格y
            printSets.et_setting_unit_x =et_setting_unit_x; // 打印规格x
            printSets. et_setting_yj_x = et_setting_yj_x; // 原价x
            printSets. et_setting_yj_y =et_setting_yj_y; // 原价y
            printSets. et_setting_hy_x =et_setting_hy_x; // 会员价x
            printSets. et_setting_hy_y =et_setting_hy_y; // 会员y
            printSets. et_setting_bar_x = et_setting_bar_x; // 条形码x
            printSets. et_setting_bar_y = et_setting_bar_y; // 条形码y
            printSets. et_setting_bar_h = et_setting_bar_h; // 条形码h
            printSets. et_setting_sn_x =et_setting_sn_x ; // 编号x
            printSets. et_setting_sn_y = et_setting_sn_y; // 编号y
            printSets. sb_setting_gn_size =sb_setting_gn_size; // 品名字体大小
            printSets. sb_setting_unit_size = sb_setting_unit_size; // 打印规格字体大小
            printSets. sb_setting_yj_seize = sb_setting_yj_seize; // 原价字体大小
            printSets. sb_setting_hy_size =sb_setting_hy_size; // 会员字体大小
            Log.i(TAG,"=======保存"+printSets.toString());
            // The string written here is the one onCreate, searchGoods and this method read back
            // and pass to PrintSet.toInteger.
            BKBApplication.save("printSet",printSets.toString());
            BKBApplication.showToast("保存成功");
            } catch (NumberFormatException e) {
                BKBApplication.showToast("请输入整数");
            }
        }

    }

    /**
     * set is printed at the 编号 coordinates, size at the 规格 coordinates, yj and hy as 原价 and 会员价,
     * and barcode is the CODE128 barcode content. Null or empty strings and prices of zero or less are
     * left off the label. yj and hy are unboxed in the comparisons, so they must not be null.
     */
    void sendLabel(String set ,String size,String goodsName,Double yj,Double hy,String barcode,PrintSet printSet) {
        LabelCommand tsc = new LabelCommand();
        int height = printSet.et_setting_height;
        Log.i(TAG,"=====height:"+height);
        // Size and gap come straight from the saved settings, so wrong values here affect every
        // label, including the blank test label.
        tsc.addSize(printSet.et_setting_width, height); // 设置标签尺寸大小，箭头后面分别输入标签的宽和高的尺寸（单位 mm）
        tsc.addGap(printSet.et_setting_interval); // 设置标签间隙，箭头后面分别输入标签的间隙的尺寸（单位 mm）
        tsc.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
        // Status reporting, origin, tear mode and buffer clearing are added before any text;
        // clearing the buffer first keeps earlier label content from mixing into this one.
        tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
        tsc.addReference(0, 0);// 设置原点坐标
        tsc.addTear(EscCommand.ENABLE.ON); // 撕纸模式开启
        tsc.addCls();// 清除打印缓冲区

        if(!TextUtils.isEmpty(set))
            tsc.addText(printSet.et_setting_sn_x, printSet.et_setting_sn_y, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,set);// 绘制简体中文
        if(!TextUtils.isEmpty(goodsName))
            // 商品名称
            tsc.addText(printSet.et_setting_gn_x, printSet.et_setting_gn_y,
                    LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                    LabelCommand.ROTATION.ROTATION_0,
                    LabelCommand.FONTMUL.MUL_2, LabelCommand.FONTMUL.MUL_2, goodsName);
        // 商品规格
        if(!TextUtils.isEmpty(size))
        tsc.addText(printSet.et_setting_unit_x, printSet.et_setting_unit_y,
                LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_2, LabelCommand.FONTMUL.MUL_2, size);
        // 商品原价
       if(yj>0)
        tsc.addText(printSet.et_setting_yj_x, printSet.et_setting_yj_y,
                LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_2, LabelCommand.FONTMUL.MUL_2, yj+"");
        // 商品会员价
       if(hy>0)
        tsc.addText(printSet.et_setting_hy_x, printSet.et_setting_hy_y,
                LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_3, LabelCommand.FONTMUL.MUL_3, hy + "");

        // The barcode height comes from the settings, while its position uses the bar x and y
        // values; the name, unit and price texts use fixed font multipliers.
        if(!TextUtils.isEmpty(barcode))
        //条形码
        tsc.add1DBarcode(printSet.et_setting_bar_x, printSet.et_setting_bar_y, LabelCommand.BARCODETYPE.CODE128, printSet.et_setting_bar_h, LabelCommand.READABEL.EANBEL, LabelCommand.ROTATION.ROTATION_0, barcode);

        // One set of one copy is printed, then a beep and a cash-drawer pulse on F5 are added to
        // the same command stream.
        tsc.addPrint(1, 1);// 打印标签
        tsc.addSound(2, 100);// 打印标签后 蜂鸣器响
        tsc.addCashdrwer(LabelCommand.FOOT.F5,255, 255);
        Vector<Byte> datas = tsc.getCommand();// 获取指令数据
        // The commands are built before this check, so with no printer connected the label is
        // silently dropped; searchGoods gets no toast in that case.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
            return;
        }
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //此处接收扫描的usb设备信息
        if (resultCode == RESULT_OK && requestCode == 2) {
            //检查是否之前已经连接过usb设备
            closeport();
            //首先获取名字，然后判断并开辟USB设备
            String usbDeviceName = data.getStringExtra("usb_name");
            // Any port already open in the slot was closed just above, so choosing a new device
            // always replaces the old connection instead of adding one.
            UsbDevice usbDevice = Utils.getUsbDeviceFromName(this, usbDeviceName);

            //有足够的权限就连接
            if (usbManager.hasPermission(usbDevice))
                usbConn(usbDevice);
            else {
                //没有就取申请
                mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.usb.printer.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
                // FLAG_MUTABLE lets the system add the device and grant extras to the intent,
                // which usbPermissionReceiver reads; the result arrives later as a broadcast, not
                // through a return value.
                usbManager.requestPermission(usbDevice, mPermissionIntent);
            }
        }

    }

    /**
     * Both the direct path in onActivityResult and the permission receiver end here, so each
     * connection is built with the same slot, USB method and activity context.
     */
    private void usbConn(UsbDevice usbDevice) {
        new DeviceConnFactoryManager.Build()
                .setId(id)
                .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.USB)
                .setUsbDevice(usbDevice)
                .setContext(this)
                .build();
        // openPort is called on whatever occupies slot id once build returns.
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
    }
    /**
     关闭打印机端口
     */
    private void closeport() {
        // The check on mPort lets this run safely on first use and after an earlier close, when no
        // port is set.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            // The reader is cancelled before the port closes, and mPort is set to null afterwards
            // so the next call sees the slot as closed.
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader.cancel();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null;
        }
    }


    /**
     * The dialog is created once and reused, and its callback sends the entered code through the
     * same lookup as a scan; the isShowing check keeps repeated taps from showing it twice.
     */
    private void showInputDialog() {
        if (inputDialog == null) {
            inputDialog = new InputDialog(this);
            inputDialog.setOnItemClickListener(number -> {
                //根据条码查询商品
                searchGoods(number, 1,0.0);
            });
        }
        if (!inputDialog.isShowing()) {
            inputDialog.show();
        }
    }


    @Override
    public void onScanSuccess(String barcode) {
        Log.d("===detailOrder", barcode);
        // Only codes longer than 10 characters trigger a lookup; a 13-digit code passes, while an
        // 8-digit one is ignored without any message.
        if (barcode.length()>10){
            searchGoods(barcode, 1,0.0);
        }

    }

    /**
     * The activity is passed to HttpCallback in searchGoods as its listener; these interface
     * methods are left empty because that anonymous callback handles the results.
     */
    @Override
    public void onSucceed(Object result) {

    }

    @Override
    public void onFail(Exception e) {

    }


    /**
     * This runs when a field gains focus and again when it loses it, and each call builds and
     * shows a fresh dialog.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.i(TAG,"====="+v.getId());
        PendingVipDialog pendingVipDialog = new PendingVipDialog(CommonUsbPrintActivity.this,"数量","0","请输入数值");
        pendingVipDialog.setOnItemClickListener(number -> {
            // Cancelling with "remove" or confirming an empty value leaves the field as it was;
            // any other text replaces its contents, and getValue checks it only when the settings
            // are saved.
            if ("remove".equals(number) || number.isEmpty()) return;
            ((EditText) v).setText(number);
        });
        pendingVipDialog.show();
    }
}
