/*
 * Prints goods labels on a Bluetooth label printer from barcodes read by a scan gun. Key events
 * are caught in dispatchKeyEvent and fed to ScanGunKeyEventHelper, which has this activity as its
 * listener for onScanSuccess. scanResult drops some codes by content, length and two-digit prefix,
 * and searchGoods posts the rest to the goods-info API. The first item returned goes into
 * mGoodsData, and startPrint_Bitmap lays it out in the rl_label view, renders that view to a
 * bitmap and sends it to the printer. connectBlePrint opens the printer port on a background
 * thread and sets isSuccess, which startPrint_Bitmap checks before sending anything.
 */
package com.lorsavo.mts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chanlaituan.mall.R;
import com.example.tscdll.TSCActivity;
import com.google.zxing.BarcodeFormat;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.HttpCallback;
import com.hjq.http.request.PostRequest;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.dialog.InputDialog;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.model.OrderListInEntity;
import com.lorsavo.util.ScanGunKeyEventHelper;
import com.lorsavo.util.ScreenInchUtils;
import com.king.zxing.util.CodeUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 商品标签打印界面
 */
public class GoodsPrintActivity extends AbstractActivity implements ScanGunKeyEventHelper.OnScanSuccessListener{

    private List<HashMap<String, Object>> orderList = null;
    OrderListInEntity in = new OrderListInEntity();

    private TextView tvGoodsInfo, tvBleAddress;
    private Button btnSaveAddress;

    private ScanGunKeyEventHelper mScanGunKeyEventHelper;

    /**
     * Printer connection shared by every print method. connectBlePrint opens its port on a worker
     * thread, onDestroy closes it, and the print button checks its IsConnected flag.
     */
    TSCActivity TscDll = new TSCActivity();
    /**
     * Preferences key for the printer's MAC address. showInputDialog writes it, and onCreate and
     * connectBlePrint read it.
     */
    private String SP_BLE_ADDRESS = "sp_ble_address";
    private String logoUrl = BKBApplication.WEB_ROOT + "/auth/genQr?scene=";
    /**
     * Goods item from the latest successful lookup. It stays set until the next lookup replaces
     * it, so pressing the print button again prints the last scanned goods.
     */
    private GoodsEntity.DataBean mGoodsData;
    private TextView tvGoodsName, tvPriceName, tvUnit, tvVipPrice;
    private ImageView ivBarcode;
    private RelativeLayout rlLabel;
    private Bitmap chefBitmap;
    /**
     * Written by the connect thread and read on the UI thread, hence volatile. It is true only
     * when the last matching device's openport returned "1".
     */
    private volatile boolean isSuccess = false;
    /**
     * Handle of the repeating dialog-dismiss timer, kept so that onDestroy can stop it.
     */
    private Disposable intervalDisposable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HideTitle();
        setContentView(R.layout.activity_goods_print);
        showLoadingProgressDialog();
        tvGoodsInfo = findViewById(R.id.tv_goods_info);
        tvBleAddress = findViewById(R.id.tv_ble_address);
        btnSaveAddress = findViewById(R.id.btn_save_address);
        findViewById(R.id.order_back).setOnClickListener(v -> {
            finish();
        });

        tvGoodsName = findViewById(R.id.tv_label_name);
        tvPriceName = findViewById(R.id.tv_price);
        tvVipPrice = findViewById(R.id.tv_vip_price);
        tvUnit = findViewById(R.id.tv_unit);
        ivBarcode = findViewById(R.id.iv_barcode);
        rlLabel = findViewById(R.id.rl_label);

        // An empty value means no address is saved, and connectBlePrint then matches bonded
        // devices by name instead.
        String bleAddress = get(SP_BLE_ADDRESS);
        mScanGunKeyEventHelper = new ScanGunKeyEventHelper();
        mScanGunKeyEventHelper.setOnBarCodeCatchListener(this);

        if (!TextUtils.isEmpty(bleAddress)) {
            tvBleAddress.setText(bleAddress);
        }
        btnSaveAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
        // Connection starts as soon as the screen opens, so the printer is usually ready before
        // the first scan arrives.
        connectBlePrint();
        findViewById(R.id.btn_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the library's connected flag and mGoodsData must be set before printing.
                // startPrint_Bitmap also checks isSuccess itself.
                if (TscDll == null || !TscDll.IsConnected ) {
                    showMsg("蓝牙打印机未连接,请先连接");
                    return;
                }
                if (mGoodsData == null) {
                    showMsg("请先扫描需要打印标签的商品");
                    return;
                }
                startPrint_Bitmap();
            }
        });
        findViewById(R.id.btn_reconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectBlePrint();
            }
        });

        // interval emits first after 1200 seconds and then every 1200 seconds after that. Each
        // emission closes whatever progress dialog is showing, until onDestroy disposes the
        // subscription.
        intervalDisposable = Observable.interval(1200, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                GoodsPrintActivity.this.dismissProgressDialog();
            }
        });
    }


    /**
     * Prints one 50 x 35 mm label as a bitmap. It sends size and print settings, places a CODE_128
     * barcode of goods_sn plus the name, the two prices and the unit in rl_label at millimetre
     * offsets, then renders the view and sends it.
     */
    private void startPrint_Bitmap() {
        // isSuccess is only true after connectBlePrint got "1" from openport, so nothing is sent
        // before a successful connect.
        if(!isSuccess){
            ToastUtils.showShort("打印机连接失败，请重新连接标签打印机");
            return;
        }
        // The size sent here matches the 50 x 35 mm that getBitmapFromView measures the view to,
        // so the bitmap fills the label.
        TscDll.sendcommand("SIZE 50 mm, 35 mm\r\n");
        TscDll.sendcommand("SPEED 4\r\n");
        TscDll.sendcommand("DENSITY 12\r\n");
        TscDll.sendcommand("CODEPAGE UTF-8\r\n");//UTF-8国际编码
        TscDll.sendcommand("SET TEAR ON\r\n");
        TscDll.sendcommand("SET COUNTER @1 1\r\n");
        TscDll.sendcommand("@1 = \"0001\"\r\n");
        TscDll.clearbuffer();

        // The barcode view spans the full width and is 5 mm tall, while the barcode bitmap itself
        // is generated at 40 x 4 mm, about 320 x 32 px.
        RelativeLayout.LayoutParams paramsCode = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mmToPx(5));
        Bitmap barcode = CodeUtils.createBarCode(mGoodsData.getGoods_sn(),
                BarcodeFormat.CODE_128
                , mmToPx(40)
                , mmToPx(4));

        // The barcode sits 5 mm from the left and 28 mm from the top, so the 5 mm-tall view ends
        // at 33 mm, leaving 2 mm of the 35 mm label below it.
        int marLeft = mmToPx(5);
        int marginTop = mmToPx(28);
        ivBarcode.setImageBitmap(barcode);
        paramsCode.setMargins(marLeft, marginTop, 0, 0);
        ivBarcode.setLayoutParams(paramsCode);

        RelativeLayout.LayoutParams paramsGoods = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The name starts 12 mm from the left and 3 mm from the top. It wraps its content, so long
        // names can run past the label's right edge.
        int ml = mmToPx(12);
        int mt = mmToPx(3);

        paramsGoods.setMargins(ml, mt, 0, 0);
        tvGoodsName.setLayoutParams(paramsGoods);
        tvGoodsName.setText(mGoodsData.getName());

        RelativeLayout.LayoutParams paramsPrice = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both price lines share a 25 mm left margin. The retail price sits 12 mm down and the
        // member price 18 mm down, 6 mm apart.
        int mpl = mmToPx(25);
        int mpt = mmToPx(12);

        paramsPrice.setMargins(mpl, mpt, 0, 0);
        tvPriceName.setLayoutParams(paramsPrice);
        // The 零售价 line shows getUnit_price, and the 会员价 line shows getRetail_price.
        tvPriceName.setText("零售价:" + mGoodsData.getUnit_price());

        RelativeLayout.LayoutParams paramsVip = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int mvt = mmToPx(18);
        paramsVip.setMargins(mpl, mvt, 0, 0);
        tvVipPrice.setLayoutParams(paramsVip);
        tvVipPrice.setText("会员价:" + mGoodsData.getRetail_price());

        // When the unit is empty, tvUnit is emptied, so no earlier label's unit is printed.
        if (!TextUtils.isEmpty(mGoodsData.getGoods_unit())) {
            RelativeLayout.LayoutParams paramsUnit = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int mUnitLeft = mmToPx(3);
            int mUnitTop = mmToPx(14);
            paramsUnit.setMargins(mUnitLeft, mUnitTop, 0, 0);
            tvUnit.setLayoutParams(paramsUnit);
            tvUnit.setText("单位：" + mGoodsData.getGoods_unit());
        } else {
            tvUnit.setText("");
        }

        // Rendering happens after all texts and layout params are set, because getBitmapFromView
        // measures and draws the view at that point.
        Bitmap bitmap = getBitmapFromView(rlLabel);

        // The bitmap goes to position 0,0 so that it covers the whole label.
        TscDll.sendbitmap(0, 0, bitmap);
        TscDll.printlabel(1, 1);
        // Closes the loading dialog that onScanSuccess opened.
        dismissProgressDialog();
    }

    /**
     * 小标签字体
     */
    private void startPrint_40() {
        // Builds a 40 x 30 mm label from printer text and barcode commands instead of a bitmap.
        // Each Chinese string is sent as GB2312 bytes between an ASCII TEXT prefix and a closing
        // quote with CRLF. An encoding or printer failure is reported in a message and the label
        // is not finished.
        try {
            TscDll.sendcommand("SIZE 40 mm, 30 mm\r\n");
            TscDll.sendcommand("SPEED 4\r\n");
            TscDll.sendcommand("DENSITY 12\r\n");
            TscDll.sendcommand("CODEPAGE UTF-8\r\n");//中文支持编码
            TscDll.sendcommand("SET TEAR ON\r\n");
            TscDll.sendcommand("SET COUNTER @1 1\r\n");
            TscDll.sendcommand("@1 = \"0001\"\r\n");
            TscDll.clearbuffer();
            String name = mGoodsData.getName();
            byte[] nameBytes = name.getBytes("GB2312");
            TscDll.sendcommand("TEXT 20,20,\"FONT001\",0,1,1,\"");
            TscDll.sendcommand(nameBytes); // 第一行商品标题
            TscDll.sendcommand("\"\r\n");
            // Prints goods_sn as a CODE 128 barcode at x 20, y 60, 40 units high.
            TscDll.barcode(20,60, "128", 40, 1, 0, 3, 3, mGoodsData.getGoods_sn());

            String price = "价格(元)："  + mGoodsData.getUnit_price();
            TscDll.sendcommand("TEXT 150,180,\"FONT001\",0,1,1,\"");
            TscDll.sendcommand(price.getBytes("GB2312"));  // 商品价格
            TscDll.sendcommand("\"\r\n");
            TscDll.printlabel(1, 1);
        } catch (Exception e) {
            e.printStackTrace();
            showMsg("打印失败："+e.getMessage());
        }
    }


    /**
     * 小标签字体
     */
    private void startPrint_40_1() {
        // Same as startPrint_40, except that the name goes through printerfont with font "3"
        // rotated 90 degrees.
        try {
            TscDll.sendcommand("SIZE 40 mm, 30 mm\r\n");
            TscDll.sendcommand("SPEED 4\r\n");
            TscDll.sendcommand("DENSITY 12\r\n");
            TscDll.sendcommand("CODEPAGE UTF-8\r\n");//中文支持编码
            TscDll.sendcommand("SET TEAR ON\r\n");
            TscDll.sendcommand("SET COUNTER @1 1\r\n");
            TscDll.sendcommand("@1 = \"0001\"\r\n");
            TscDll.clearbuffer();
            // 竖排标签
            printerfont(20, 20, "3", 90, 1, 1, mGoodsData.getName());
            TscDll.barcode(20,60, "128", 40, 1, 0, 3, 3, mGoodsData.getGoods_sn());

            String price = "价格(元)："  + mGoodsData.getUnit_price();
            TscDll.sendcommand("TEXT 150,180,\"FONT001\",0,1,1,\"");
            TscDll.sendcommand(price.getBytes("GB2312"));  // 商品价格
            TscDll.sendcommand("\"\r\n");
            TscDll.printlabel(1, 1);
        } catch (Exception e) {
            e.printStackTrace();
            showMsg("打印失败："+e.getMessage());
        }
    }

    /**
     * Draws a 50 x 35 mm label with barcode, price and name all at rotation 180. The price goes
     * through the library's own printerfont, while the name goes through the local printerfont,
     * which encodes it as GB2312.
     */
    private void startPrint() {
        //打印一个小型标签为例
        try {
            TscDll.sendcommand("SIZE 50 mm, 35 mm\r\n");
            TscDll.sendcommand("SPEED 4\r\n");
            TscDll.sendcommand("DENSITY 12\r\n");
            TscDll.sendcommand("CODEPAGE UTF-8\r\n");//中文支持编码
            TscDll.sendcommand("SET TEAR ON\r\n");
            TscDll.sendcommand("SET COUNTER @1 1\r\n");
            TscDll.sendcommand("@1 = \"0001\"\r\n");
            TscDll.clearbuffer();
            TscDll.barcode(54, 5, "128", 2, 1, 180, 3, 3, mGoodsData.getGoods_sn());
            // The price is large, with font "3" scaled twice in both directions.
            TscDll.printerfont(11, 16, "3", 180, 2, 2, String.valueOf(mGoodsData.getUnit_price()));
            String name = mGoodsData.getName();
            printerfont(32, 26, "3", 180, 1, 1, name);

            TscDll.printlabel(1, 1);  //打印1份
        } catch (Exception e) {
            e.printStackTrace();
            showMsg("打印失败："+e.getMessage());
        }
    }


    private void connectBlePrint() {
        // Each call starts a new thread, so pressing reconnect again starts another scan of the
        // bonded devices. The UI thread is never blocked by openport.
        new Thread(() -> {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取蓝牙适配器
            //获取所有已经绑定蓝牙设备
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            boolean isConnectSuccess = false;
            String bleAddress = get(SP_BLE_ADDRESS);
            for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext(); ) {
                //遍历出设备
                BluetoothDevice device = iterator.next();
                // The bonded device at the saved address, or with none saved, the first bonded
                // device with this exact name that answers "1" is kept. After that,
                // isConnectSuccess skips any further matches. If no device matches, isSuccess keeps
                // its previous value.
                if ((TextUtils.isEmpty(bleAddress) ? "CT229D-BL300".equals(device.getName())
                        : bleAddress.equalsIgnoreCase(device.getAddress())) && !isConnectSuccess) {
                    //打开已经配对的蓝牙打印机
                    String result = TscDll.openport(device.getAddress());
                    if ("1".equals(result)) {
                        isConnectSuccess = true;
                    }
                    isSuccess = "1".equals(result);
                }
            }
        }).start();
    }

    private void testBitmap() {
        Bitmap barcode = CodeUtils.createBarCode("13213123", 180, 20);
        ivBarcode.setImageBitmap(barcode);
        RelativeLayout.LayoutParams paramsGoods = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int ml = mmToPx(8);
        int mt = mmToPx(28);
        paramsGoods.setMargins(ml, mt, 0, 0);
        tvGoodsName.setLayoutParams(paramsGoods);
        tvGoodsName.setText("商品名称--------");

        RelativeLayout.LayoutParams paramsPrice = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int mpl = mmToPx(5);
        int mpt = mmToPx(12);
        paramsPrice.setMargins(mpl, mpt, 0, 0);
        tvPriceName.setLayoutParams(paramsPrice);
        tvPriceName.setText("零售价:" + "0.26");

        RelativeLayout.LayoutParams paramsVip = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int mvt = mmToPx(18);
        paramsVip.setMargins(mpl, mvt, 0, 0);
        tvVipPrice.setLayoutParams(paramsVip);
        tvVipPrice.setText("会员价:" + "0.265");

        getBitmapFromView(rlLabel);
    }

    /**
     * 把当前Activity销毁的时候把蓝牙关闭
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the printer port opened by connectBlePrint when the activity goes away, and stops
        // the interval started in onCreate.
        TscDll.closeport();
        // The interval must be disposed here, or its callback keeps firing after the activity is
        // gone.
        intervalDisposable.dispose();
    }

    private void loadOrder() {
        showProgressDialog("正在加载订单，请稍候");
    }

    /**
     * Closes the progress dialog on any message it receives.
     */
    Handler loadOrderListHandler = new Handler() {
        public void handleMessage(Message msg) {
            GoodsPrintActivity.this.dismissProgressDialog();
        }
    };


    //拦截扫描枪事件
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The keys listed below go through the normal dispatch. Every other key is given to the
        // scan helper and consumed by returning true, so it never reaches the focused view.
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: //返回键
            case KeyEvent.KEYCODE_HOME: //主界面键
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:  //不拦截音量调节键
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DEL://不拦截删除键
                return super.dispatchKeyEvent(event);
            default:
                mScanGunKeyEventHelper.analysisKeyEvent(event);
                break;
        }
        return true;
    }

    /**
     * 接收扫描枪数据
     *
     * @param barcode 扫描到的条码
     */
    @Override
    public void onScanSuccess(String barcode) {
        // The loading dialog stays up until scanResult drops the code or the lookup prints.
        Log.d("================result", barcode);
        showLoadingProgressDialog();
        scanResult(barcode);
    }

    /**
     * Drops codes that contain COUPON or USER, 18-character codes starting with 10 to 15, and 16
     * to 24-character codes starting with 25 to 30 or 12; every other code is looked up. Each
     * length test runs before substring, so a code shorter than 2 characters never reaches it.
     * Example: "12" followed by 16 digits is 18 long and is caught by the second test, while "12"
     * followed by 18 digits, 20 long, is caught by the third.
     */
    private void scanResult(String result) {
        // 调起商品检测
        if (result.contains("COUPON") || result.contains("USER")) {
            dismissProgressDialog();
            return;
        }
        if (result.length() == 18 && ("10".equals(result.substring(0, 2)) || "11".equals(result.substring(0, 2))
                || "12".equals(result.substring(0, 2)) || "13".equals(result.substring(0, 2))
                || "14".equals(result.substring(0, 2)) || "15".equals(result.substring(0, 2)))
        ) {
            dismissProgressDialog();
            return;
        }
        if (result.length() >= 16 && result.length() <= 24 && ("25".equals(result.substring(0, 2)) || "26".equals(result.substring(0, 2))
                || "12".equals(result.substring(0, 2))
                || "27".equals(result.substring(0, 2))
                || "28".equals(result.substring(0, 2))
                || "29".equals(result.substring(0, 2))
                || "30".equals(result.substring(0, 2)))
        ) {
            dismissProgressDialog();
            return;
        }
        searchGoods(result);
    }

    /**
     * Posts {"key": code} as JSON. If several goods come back, only the first is shown and
     * printed, straight away and without pressing the print button.
     */
    private void searchGoods(String key) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        EasyHttp.post(this).api(ServerApi.GOODS_INFO).body(new JsonBody(GsonUtils.toJson(params))).request(new HttpCallback<GoodsEntity>(this) {
            @Override
            public void onSucceed(GoodsEntity result) {
                super.onSucceed(result);
                List<GoodsEntity.DataBean> list = result.getData();
                // An empty list shows the server's errmsg, and mGoodsData keeps the previous item.
                if(list.isEmpty()){
                    showMsg(result.getErrmsg());
                } else {
                    mGoodsData = list.get(0);
                    tvGoodsInfo.setText(mGoodsData.getName());
                    if(mGoodsData != null){
                        startPrint_Bitmap();
                    }else {
                        showMsg("数据为空");
                        dismissProgressDialog();
                    }
                }

            }

            @Override
            public void onFail(Exception e) {
                // Any request or parse failure shows the exception message, and mGoodsData is left
                // unchanged.
                showMsg("暂未找到商品: " + e.getMessage());
            }
        });

    }

    /**
     * Pre-fills the dialog with the address shown on screen. Saving stores the text as typed and
     * shows it on screen. The next connectBlePrint, for example from the reconnect button,
     * compares it case-insensitively with the bonded devices' addresses.
     */
    private void showInputDialog() {
        InputDialog inputDialog = new InputDialog(this);
        if(!TextUtils.isEmpty(tvBleAddress.getText().toString())){
            inputDialog.setEtText(tvBleAddress.getText().toString());
        }
        inputDialog.setTitle("保存蓝牙地址")
                .setEtHint("请输入蓝牙MAC地址")
                .setBtnName("保存");

        inputDialog.setOnItemClickListener(new InputDialog.OnItemClickListener() {
            @Override
            public void onItemClick(String number) {
                save(SP_BLE_ADDRESS, number);
                tvBleAddress.setText(number);
            }
        });
        inputDialog.show();
    }

    /**
     * 将图片缩放到指定宽高
     *
     * @param bm        原图
     * @param newWidth  新图宽
     * @param newHeight 新图高
     * @return 缩放后的新图
     */
    private static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        //获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        //计算缩放比例
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        //取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // The x and y factors are separate and start at the origin, so the aspect ratio can
        // change. A 200 x 100 image zoomed to 100 x 100 scales by 0.5 and 1.0.
        matrix.postScale(scaleWidth, scaleHeight, 0, 0);
        //获取新位图
        Bitmap bmpRet = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpRet);
        Paint paint = new Paint();
        canvas.drawBitmap(bm, matrix, paint);
        return bmpRet;
    }


    /**
     * Downloads and decodes an image over HTTP on the calling thread. Any failure is printed and
     * gives null. A malformed URL leaves imageURL null, and the resulting NullPointerException is
     * caught by the second block.
     */
    public static Bitmap getBitmap(String url) {
        URL imageURL = null;
        Bitmap bitmap = null;
        Log.e("inuni", "URL = " + url);
        try {
            imageURL = new URL(url);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) imageURL
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds one TEXT command and sends it as GB2312 bytes. For example, (20, 20, "3", 90, 1, 1,
     * "AB") gives TEXT 20,20 ,"3" ,90 ,1 ,1 ,"AB" followed by CRLF. If encoding fails, the error
     * is only printed and nothing is sent.
     */
    private void printerfont(int x, int y, String size, int rotation, int x_multiplication, int y_multiplication, String string) {
        try {
            String text = "TEXT ";
            String position = x + "," + y;
            String size_value = "\"" + size + "\"";
            String rota = "" + rotation;  //旋转的角度(设置应该为：0  上下颠倒180)
            String x_value = "" + x_multiplication;  //水平放大系数(设置为：1 1倍宽)
            String y_value = "" + y_multiplication;  //垂直放大系数(设置为：1 1倍高)
            String string_value = "\"" + string + "\"";
            byte[] msgBuffer = (text + position + " ," + size_value + " ," + rota + " ," + x_value + " ," + y_value + " ," + string_value + "\r\n").getBytes("GB2312");
            TscDll.sendcommand(msgBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将控件转为bitmap
     *
     * @param v 标签布局
     * @return 控件绘制出的bitmap
     */
    public Bitmap getBitmapFromView(RelativeLayout v) {
        // Measures the view at exactly 50 x 35 mm, about 400 x 280 px, and lays it out at the
        // origin by hand. The bitmap size therefore depends only on mmToPx, not on where or how
        // the view sits on screen.
        v.setLayoutParams(new LinearLayout.LayoutParams(
                mmToPx(50),
                mmToPx(35)));
        v.measure(View.MeasureSpec.makeMeasureSpec(mmToPx(50), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mmToPx(35), View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        // ARGB_8888 keeps the full colour of what the views draw. Areas no view paints stay
        // transparent.
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Converts screen pixels to millimetres using the screen's own density, truncating the result.
     * For example, 320 px at 160 dpi is 2 inches, which is 50.8 mm and returns 50.
     */
    public int pxWidthToMm(int value) {
        // 1inch = 25.4mm
        float inch = (float) value / getDPI();
        int mm = (int) (inch * 25.4f);
        return mm;
    }

    public int mmToPx(int value) {
        // 1inch = 25.4mm
        float inch = (float) value / 25.4f;
        // The label bitmap's pixels are printed as the label printer's dots, 8 per mm (203.2 dpi),
        // whatever the screen's density: 50 mm gives 400 px and 5 mm gives 40 px. Every label size
        // and margin goes through this method.
        int px = (int) (inch * 203.2f);
        Log.d("=====mmTopx", value + "mm 等于 " + px + " px");
        return px;
    }

    /**
     * Derives pixels per inch from the diagonal size in inches: the expression reduces to the
     * square root of (width² + height²) divided by the diagonal. A 1080 x 1920 screen of 5 inches
     * gives about 2202.9 / 5, or about 440.6 dpi.
     */
    public float getDPI() {
        double screenSize = ScreenInchUtils.getScreenInch(this);
        int widthPx = getResources().getDisplayMetrics().widthPixels;
        int heightPx = getResources().getDisplayMetrics().heightPixels;
        float dpi = (float) (widthPx / Math.sqrt((screenSize * screenSize) * (widthPx * widthPx) / ((widthPx * widthPx) + (heightPx * heightPx))));

        return dpi;
    }
}
