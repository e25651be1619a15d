/*
 * Runs a point-of-sale checkout screen that builds a cart from scan-gun barcodes, serial-port
 * scale readings, camera images classified by a TensorFlow Lite model and search dialogs, then
 * takes payment in cash or by a scanned payment code. Most cart changes add or merge a line in
 * mList by goods id and point chooseData at it. They then call setGoodsNumber to recompute totals
 * and refreshmlist to save the cart as JSON under TEMP_CAR_GOODS and mirror it over EventBus.
 * Member and coupon state (isVip, userInfos, couponInfosV1) shapes the totals until clearData
 * resets it after payment. A Handler loop polls pending online orders every 8 seconds and prints
 * them over USB.
 */
package com.lorsavo.mts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.chanlaituan.mall.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.exception.HttpException;
import com.hjq.http.listener.HttpCallback;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.permissions.XXPermissions;
import com.lorsavo.adapter.CashierVAdapter;
import com.lorsavo.adapter.entity.PendingTitleInfo;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.bluetooth.BlueOpenDoorSet;
import com.lorsavo.bluetooth.GattCallback;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.dialog.AppUpdateDialog;
import com.lorsavo.dialog.CommonSearchDialog;
import com.lorsavo.dialog.OrderDialog;
import com.lorsavo.dialog.PendingOrderDialog;
import com.lorsavo.dialog.PendingVipDialog;
import com.lorsavo.dialog.ScaleSearchDialog;
import com.lorsavo.dialog.ShippingDialog;
import com.lorsavo.dialog.TipsDialog;
import com.lorsavo.grid.ItemGridDecoration;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.ServerApi;
import com.lorsavo.http.UploadImage;
import com.lorsavo.model.CartInfo;
import com.lorsavo.model.CouponInfosV1;
import com.lorsavo.model.FinishEvent;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.model.OrderChangeInEntity;
import com.lorsavo.model.OrderDetailInEntity;
import com.lorsavo.model.OrderListInEntity;
import com.lorsavo.model.OrderOutEntity;
import com.lorsavo.model.ScaleEvent;
import com.lorsavo.model.SubmitEntity;
import com.lorsavo.model.UserInfoV1;
import com.lorsavo.model.event.CheckUpdateEvent;
import com.lorsavo.model.event.CloseUsbPrintEvent;
import com.lorsavo.model.event.FinishCashierEvent;
import com.lorsavo.model.event.PushMessageEvent;
import com.lorsavo.model.event.ReconnectUsbPrintEvent;
import com.lorsavo.model.event.SearchGoodsEvent;
import com.lorsavo.model.event.SecMessageEvent;
import com.lorsavo.util.AppUtil;
import com.lorsavo.util.CameraUtil;
import com.lorsavo.util.ScanGunKeyEventHelper;
import com.lorsavo.util.StringUtil;
import com.lorsavo.util.UsbPrinter;
import com.lorsavo.util.UvcCameraHelper;
import com.lorsavo.util.tensorflow.ImageClassifierHelper;
import com.king.zxing.util.LogUtils;
import com.serenegiant.widget.AspectRatioSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.vision.classifier.Classifications;

/**
 * Implements OnScanSuccessListener so the ScanGunKeyEventHelper created in initView, which
 * receives every non-system key through dispatchKeyEvent, hands each decoded barcode to
 * onScanSuccess and from there to scanResult.
 */
public class CashierActivity extends CustomActivity implements ScanGunKeyEventHelper.OnScanSuccessListener {

  // region 成员变量
  private AppUpdateDialog appUpdateDialog = null;

  /**
   * 已经结束
   */
  private boolean payIsDone = true;

  /**
   * 商品数据
   */
  private final List<GoodsEntity.DataBean> mList = new ArrayList<>();
  /**
   * Snapshot of the cart that clearData takes just before it empties mList; btnLastOrder copies it
   * back. addAll copies references, so it holds the same item objects as the cart it came from.
   */
  private List<GoodsEntity.DataBean> mLastOrder = new ArrayList<>();
  /**
   * Grid adapter over mList; refreshmlist redraws it after cart changes, and setAdapterVip tells
   * it which price column to show.
   */
  private CashierVAdapter adapter;

  /**
   * 选中
   */
  private GoodsEntity.DataBean chooseData;

  /**
   * 挂单数据
   */
  private final List<PendingTitleInfo> pendingList = new ArrayList<>();
  /**
   * Created on first use by showPendingDialog and reused afterwards, so its clear and resume
   * listeners are registered once.
   */
  private PendingOrderDialog pendingDialog;
  /**
   * Dialog listing pending online orders; dismissCustomDialog closes it whenever a new product
   * search starts.
   */
  private OrderDialog todoOrderDialog;
  /**
   * Built in initView through initScaleDialog. Camera classification results and SearchGoodsEvent
   * both push search keys into it, and scaleEvent keeps its weight in step with calc.
   */
  private ScaleSearchDialog scaleSearchDialog;
  private RecyclerView recyclerView;
  /**
   * Set by setGoodsNumber: allPrice sums regular prices (unit_price) and vipPrice sums member
   * prices (retail_price) over each line's paid quantity, whatever isVip is; their difference
   * becomes decrement.
   */
  double allPrice;
  double vipPrice;
  /** The total the screen shows as owed: the member or regular total, less an applied coupon. */
  double owedPrice;

  /**
   * Shows the membership tip written by setJoinVipTips or an update notice from checkUpdateEvent;
   * tapping it opens the app download dialog.
   */
  private TextView tvToDoInfo;
  /**
   * Shows the pending online-order count that printOrderList sets.
   */
  private TextView tvTodoOrder;
  private LinearLayout llTodoOrder;
  /**
   * Shared by every showProgressDialog call; created lazily and closed by the newest timer thread.
   */
  private ProgressDialog progressDialog;

  private ImageView icMiniProject;
  private ImageView icMiniSuggt;

  /**
   * Assembles scan-gun key events into a barcode. It is created in initView, so dispatchKeyEvent
   * needs initView to have run first.
   */
  private ScanGunKeyEventHelper mScanGunKeyEventHelper;

  private TextView tvVipName;
  private TextView tvCoupon;
  private LinearLayout llVipLayout;
  private LinearLayout llCoupon;
  private TextView tvGoodsPrice;
  private TextView tvGoodsNumber;
  /**
   * Coupon found by queryUserByCoupon. While it is non-null, setGoodsNumber tests it against the
   * cart and payment requests may carry its id; clearData sets it back to null.
   */
  private CouponInfosV1 couponInfosV1;
  /**
   * Member found by queryUser; when set, its id overrides a coupon owner's id in orderSubmit and
   * wxPayByScan.
   */
  private UserInfoV1 userInfos;
  /**
   * Decided by setGoodsNumber: true only when a coupon exists and the cart's non-promoted total
   * reaches its minimum. Payment requests send coupesId only while it is true.
   */
  private boolean isUseCoupon = false;
  /**
   * Created in initTTS; starAutoTTS calls it directly, so speech needs onCreate to have called
   * initTTS first.
   */
  private TextToSpeech textToSpeech = null;
  /**
   * Switches every price sum from unit_price to retail_price; set by member or coupon-owner
   * lookups and cleared by clearData.
   */
  boolean isVip = false;
  /**
   * When non-zero, setGoodsNumber shows this cash amount and the difference still owed, and
   * wxPayByScan sends it as cash; clearData resets it to 0.
   */
  float cashReceived = 0;
  /**
   * Formats amounts with exactly two decimals, so 3.5 is shown or spoken as 3.50.
   */
  final DecimalFormat decimalTwoFormat = new DecimalFormat("0.00");
  /**
   * Presentation shown on the last non-default display found in onCreate; dismissed in onDestroy.
   */
  private SecondaryDisplayActivity secondaryDisplayActivity;
  /**
   * Latest scale reading as a digit string, starting at "1" and shown with a "g" suffix.
   * scaleEvent replaces it only with readings above 5, and the scale dialog uses it as the
   * quantity of a weighed item.
   */
  private String calc = "1";
  /**
   * allPrice minus vipPrice from the last setGoodsNumber: what member prices would save on the
   * current cart. speekGoodsName advertises it to non-members when it is above 1.5.
   */
  private double decrement;
  /**
   * Action of the broadcast that carries the answer to a USB permission request; mUsbReceiver
   * listens for it.
   */
  private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
  private String deviceId = AppUtil.getDeviceId(this);
  /**
   * Set by setGoodsNumber to allPrice minus the pre-coupon total, then reduced by the coupon
   * amount when the coupon applies.
   */
  private double couponPrice = 0;
  /**
   * True once onCreate finds any non-default display. It gates every EventBus post aimed at the
   * secondary screen and hides the on-screen placeholder.
   */
  private boolean hasSecDisplay = false;
  /**
   * Mirrors the "model" preference through setAutoSelfService; openDoor does nothing unless it is
   * true.
   */
  private boolean isSelfService = false;
  /**
   * External camera helper, created by initCamera when the SP_SW_CHECK_SUB preference is true;
   * released and recreated on each initCamera call.
   */
  private UvcCameraHelper uvcCameraHelper;
  /**
   * Stays -1 until initCamera runs, then becomes 1; btnOpenScaleDialog takes a photo only when it
   * is above 0.
   */
  private int cameraType = -1;
  /**
   * Classifier created by initCamera. Both capture paths call classify on it, and its onResults
   * feeds search keys to the scale dialog.
   */
  private ImageClassifierHelper imageClassifierHelper;

  /**
   * Last captured photo, written by initTempFile. The scale dialog uploads it with the chosen
   * item's goods_sn and sets it back to null, so each photo is sent at most once.
   */
  private File uploadFileTmp = null;
// endregion

  private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ACTION_USB_PERMISSION.equals(action)) {
        synchronized (this) {
          // Unregisters itself on the first permission answer, so it handles a single request;
          // later permission broadcasts are not received here.
          CashierActivity.this.unregisterReceiver(CashierActivity.this.mUsbReceiver);
          UsbDevice device = intent.getParcelableExtra("device");
          // Only a granted answer retries printer setup through initUsbPin; a denial does nothing
          // further.
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            initUsbPin();
          }
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_cashier);
    // The overload that takes a receiver flag exists from API 33 (TIRAMISU); older versions use
    // the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
    Display[] displays = displayManager.getDisplays();
    // Every non-default display gets its own presentation, but the field keeps only the last one,
    // and only that one is dismissed in onDestroy.
    for (Display display : displays) {
      if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
        secondaryDisplayActivity = new SecondaryDisplayActivity(this, display);
        secondaryDisplayActivity.show();
        hasSecDisplay = true;
      }
    }

    // Registered before the serial thread starts, so the ScaleEvents it posts reach scaleEvent.
    // The isRegistered check avoids the error EventBus raises on a second registration.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    LogUtils.d("====初始化串口，电子秤");
    startSerialPort();

    initTTS();
    initView();
    initUsbPin();
    // Comes last and schedules the first online-order poll 8 seconds after creation.
    startPrintOrder();
  }

  private void initScaleDialog() {
    scaleSearchDialog = new ScaleSearchDialog(CashierActivity.this)
        .setOnItemClickListener(item -> {
          // The scale weight string becomes the item's quantity, so a weighed item's shopNum
          // counts weight units rather than pieces.
          item.setShopNum(calc);
          boolean hasGoods = false;
          for (GoodsEntity.DataBean bean : mList) {
            bean.setChoose(false);
            // Merges into an existing line with the same id when both quantities are numeric,
            // adding them: 250 already in the cart plus a new 300 gives 550.
            if (item.getId().equals(bean.getId()) && StringUtil.isNumber(item.getShopNum())
                && StringUtil.isNumber(bean.getShopNum())) {
              int num = Integer.parseInt(bean.getShopNum());
              int dataNum = Integer.parseInt(item.getShopNum());
              bean.setShopNum(String.valueOf(num + dataNum));
              bean.setChoose(true);
              chooseData = bean;
              hasGoods = true;
            }
          }
          if (!hasGoods) {
            item.setChoose(true);
            chooseData = item;
            setGoodsNumber();
            mList.add(item);
          }

          speekGoodsName();
          scrollToCurentItem();
          setGoodsNumber();
          refreshmlist();
          // Ties the latest photo to the chosen item's goods_sn by uploading it. The field is
          // cleared right after the request is queued, not when the request succeeds.
          if (uploadFileTmp != null) {
            EasyHttp.post(this).api(new UploadImage(uploadFileTmp, "/auth/trans?goodsSn="+item.getGoods_sn())).request(new OnHttpListener<BaseResponse<String>>() {
              @Override
              public void onSucceed(@NonNull BaseResponse<String> result) {
                ToastUtils.showShort("上传成功");
              }

              @Override
              public void onFail(@NonNull Exception e) {
                ToastUtils.showShort("上传失败");
              }
            });
            uploadFileTmp = null;
          }
        });
  }



  private void initCamera() {
    // SP_SW_CHECK_SUB selects the camera: false uses the built-in preview through CameraUtil, and
    // true an external camera shown on the other surface.
    boolean isUsb = SPUtils.getInstance().getBoolean("SP_SW_CHECK_SUB", false);

    if (!isUsb) {
      BKBApplication.showToast("进行相机初始化集成模式");
      PreviewView surface = findViewById(R.id.previewView);
      surface.setVisibility(View.VISIBLE);
      CameraUtil.startCameraPreview(this, surface);
      cameraType = 1;
      LogUtils.d("======== 原生相机初始化完成");
    } else {
      AspectRatioSurfaceView surface = findViewById(R.id.previewView_syj);
      surface.setVisibility(View.VISIBLE);
      BKBApplication.showToast("进行相机初始化外接摄像头");
      // Releases any earlier external camera first, so repeated initCamera calls after model
      // downloads keep a single camera open.
      if (uvcCameraHelper != null) {
        uvcCameraHelper.releaseCamera();
        uvcCameraHelper = null;
      }
      uvcCameraHelper = new UvcCameraHelper(surface, this, new UvcCameraHelper.OnImageCapturedListener() {
        @Override
        public void onImageCaptured(Bitmap bitmap) {
          dismissProgressDialog();
          // The classifier is created after this helper, so a capture that arrives before then is
          // dropped by this null check.
          if (imageClassifierHelper != null){
            initTempFile(bitmap);
            imageClassifierHelper.classify(bitmap, 180);
          }
        }

        @Override
        public void onError() {
          ToastUtils.showShort("识别失败");
        }
      });
      cameraType = 1;
      LogUtils.d("======== 外接相机初始化完成");
    }

    // Both branches above set cameraType to 1, so the classifier is built in either camera mode.
    if (cameraType == 1) {
      imageClassifierHelper = ImageClassifierHelper.create(CashierActivity.this, new ImageClassifierHelper.ClassifierListener() {
        @Override
        public void onError(String error) {
          LogUtils.d("=====识别失败: " + error);
        }

        @Override
        public void onResults(List<Classifications> results, long inferenceTime) {
          LogUtils.d("======识别成功: " + results.size() + " 耗时: " + inferenceTime);
          BKBApplication.showToast("识别到"+results.size()+"个");
          // Joins every category label of every classification with colons and drops the trailing
          // colon, so labels "a" and "b" become "a:b". The result is used only while the scale
          // dialog is open.
          List<String> keys = new ArrayList<>();
          String key = "";
          for (Classifications classifications : results) {
            List<Category> categories = classifications.getCategories();
            for (Category category : categories) {
              keys.add(category.getLabel());
              key += category.getLabel() + ":";
            }
          }
          if (key.length() > 0) {
            if (scaleSearchDialog != null && scaleSearchDialog.isShowing()) {
              String searchKey = key.substring(0, key.length() - 1);
              LogUtils.d("=====开始查询: " + searchKey);
              SearchGoodsEvent event = new SearchGoodsEvent(searchKey);
              EventBus.getDefault().post(event);
              scaleSearchDialog.setSearchKeys(searchKey);
            }
          }
        }
      });
    } else {
      BKBApplication.showToast("没找到可用的摄像头");
    }

  }

  /**
   * Catches Throwable so a missing or failing USB printer leaves the screen usable. It fetches the
   * singleton again on each call, as reconnectUsbPrintEvent also does.
   */
  private void initUsbPin() {
    try {
      usbPrinter = UsbPrinter.getInstance();
      usbPrinter.initPrinter(this);
    } catch (Throwable e) {
      LogUtils.d("====开启USB失败：" + e.getMessage());
      ToastUtils.showShort("开启串口失败, 部分功能将无法使用: " + e.getMessage());
    }
  }

  protected SerialPort mSerialPort;
  protected OutputStream mOutputStream;
  private InputStream mInputStream;
  private ReadThread mReadThread;

  /**
   * Opens the port on a worker thread and starts ReadThread only if getSerialPort returned a port;
   * a failure is reported by toast and scale input stays off.
   */
  private void startSerialPort() {
    new Thread() {
      @Override
      public void run() {
        try {
          mSerialPort = getSerialPort();
          if (mSerialPort != null) {

            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            mReadThread = new ReadThread();
            mReadThread.start();
          }
        } catch (Throwable e) {
          LogUtils.d("开启串口失败：" + e.getMessage());
          ToastUtils.showShort("开启串口失败, 部分功能将无法使用: " + e.getMessage());
        }
      }
    }.start();
  }

  /**
   * Reads scale output in chunks of up to 64 bytes until it is interrupted, reaches end of stream
   * or hits an IOException. It posts each chunk as a ScaleEvent, which scaleEvent handles on the
   * main thread.
   */
  private class ReadThread extends Thread {

    @Override
    public void run() {
      super.run();
      // The interrupt flag is checked only between reads; onDestroy interrupts the thread and then
      // closes the port.
      while (!isInterrupted()) {
        int size;
        try {
          byte[] buffer = new byte[64];
          if (mInputStream == null) return;
          size = mInputStream.read(buffer);
          if (size == -1) return;
          // Decodes with the platform default charset, then strips CR, LF and outer whitespace.
          String reading = new String(buffer, 0, size);
          reading = reading.replace("\n", "");
          reading = reading.replace("\r", "");
          reading = reading.trim();
          // A "kg" chunk longer than 10 bytes keeps the text before "kg", drops its first two
          // characters and removes the dot, so "AB001.250kg" gives "001250", which scaleEvent
          // reads as 1250. Shorter "kg" chunks are only logged; chunks without "kg" are posted
          // unchanged.
          if (reading.indexOf("kg") != -1) {
            if (size > 10) {
              String[] parts = reading.split("kg");
              String data = parts[0].substring(2).replace(".", "");
              EventBus.getDefault().post(new ScaleEvent(data));
            } else {
              LogUtils.i("dddd===" + reading);
            }

          } else {
            EventBus.getDefault().post(new ScaleEvent(reading));
          }
        } catch (IOException e) {
          e.printStackTrace();
          return;
        }

      }
    }
  }

  // 系统按键照常处理，其余按键交给扫码枪解析
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();
    if (keyCode == KeyEvent.KEYCODE_BACK
        || keyCode == KeyEvent.KEYCODE_HOME
        || keyCode == KeyEvent.KEYCODE_SEARCH
        || keyCode == KeyEvent.KEYCODE_POWER
        || keyCode == KeyEvent.KEYCODE_VOLUME_UP
        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        || keyCode == KeyEvent.KEYCODE_DEL) {
      return super.dispatchKeyEvent(event);
    } else {
      mScanGunKeyEventHelper.analysisKeyEvent(event);
    }
    // Returning true consumes the key, so views never receive scanner characters as typed input.
    return true;
  }

  @Override
  public void onScanSuccess(String barcode) {
    scanResult(barcode);
  }

  /**
   * 显示输入金额框。
   */
  private void btnShowInputMoneyDialog(int flag) {
    // Starts manual amount entry by searching the reserved code "00000000001"; the search result
    // then opens the quantity dialog in amount mode.
    searchGoods("00000000001", 1, 0);
  }

  /**
   * Singleton printer handle set by initUsbPin and reconnectUsbPrintEvent; the print calls check
   * it for null before use.
   */
  UsbPrinter usbPrinter;

  /**
   * Creates the poll Handler and schedules the first autoRun. Each later run is scheduled either
   * by autoRun itself or through loadOrderList and printOrderList.
   */
  private void startPrintOrder() {
    autoPrint = new Handler();
    autoPrint.postDelayed(autoRun, 8000);
  }

  /**
   * Shift handover: it needs the stored login password, then asks the server for the current
   * user's shift data, and CashierShiftHttpCallback handles the reply.
   */
  private void btnShowShiftDialog() {
    PendingVipDialog pendingVipDialog = new PendingVipDialog(CashierActivity.this, "密码", "", "交班请输入密码");
    pendingVipDialog.setOnItemClickListener(number -> {
      String pwd = BKBApplication.get("pwd");
      if (pwd.equals(number)) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", BKBApplication.get("userId"));
        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));
        EasyHttp.post(this).api(ServerApi.QUERY_CUR_GEN_DATA).body(jsonBody)
            .request(new CashierShiftHttpCallback(CashierActivity.this, CashierActivity.this));
      } else {
        BKBApplication.showToast("密码错误!");
      }
    });
    pendingVipDialog.show();
  }

  /**
   * Removes every pending autoRun and drops the Handler; printOrderList creates a new Handler if
   * polling resumes.
   */
  private void clearPrintOrderHandler() {
    if (autoPrint != null) {
      autoPrint.removeCallbacksAndMessages(null);
      autoPrint = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregistered first, so no EventBus event reaches this activity while its resources are being
    // released.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    if (secondaryDisplayActivity != null) {
      secondaryDisplayActivity.dismiss();
    }

    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    if (textToSpeech != null) {
      textToSpeech.shutdown();
    }
    clearPrintOrderHandler();
    dismissProgressDialog();
    dismissCustomDialog();
    // The interrupt stops the read loop at its next check; the port is closed right after.
    if (mReadThread != null) {
      mReadThread.interrupt();
    }
    closeSerialPort();
    mSerialPort = null;
    usbPrinter.close();
    LogUtils.d("关闭:CashierActivity");

    if (uvcCameraHelper != null) {
      uvcCameraHelper.releaseCamera();
      uvcCameraHelper = null;
    }

    if (imageClassifierHelper != null) {
      imageClassifierHelper.clearImageClassifier();
    }
    CameraUtil.clearCamera();
  }

  @Override
  protected void onStop() {
    // Cuts off speech in progress when the screen stops; the engine stays alive until onDestroy
    // shuts it down.
    super.onStop();
    if (textToSpeech != null) {
      textToSpeech.stop();
    }
  }

  final void starAutoTTS(String data, String utteranceId) {
    LogUtils.d("====> speak:" + data);
    // QUEUE_FLUSH drops whatever is still queued or being spoken, so the newest prompt replaces
    // the older ones.
    textToSpeech.speak(data, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
  }

  /**
   * Opens login and finishes this screen, so onDestroy releases the port, printer and camera.
   */
  private void btnJumpToLogin() {
    Intent intent = new Intent();
    intent.setClass(this, LoginActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * Pending price-edit mode chosen by the price buttons: 1 for member price, 2 for regular price,
   * 0 for none. It stays set while no item is selected, so the next item tap opens the price
   * dialog; btnChangePriceDialog resets it once an item is chosen.
   */
  private Integer btnType = 0;
  int openFlag = 0;

  /**
   * 事件点击处理
   */
  public void clickEvent(View v) {
    // Dispatches the layout's click handlers by view id; an id not listed here does nothing.
    if (v.getId() == R.id.btn_change_hy) {
      // 修改会员价
      btnType = 1;
      btnChangePriceDialog(1);
    } else if (v.getId() == R.id.btn_change_ls) {
      // 修改零售价
      btnType = 2;
      btnChangePriceDialog(2);
    } else if (v.getId() == R.id.btn_switch_account) {
      // 进入登录界面
      btnJumpToLogin();
    } else if (v.getId() == R.id.tv_shop_name) {
      // 无人模式
      btnOpenNobodyModel(v);
    } else if (v.getId() == R.id.btn_pending_order) {
      // 挂单
      btnPendingOper();
    } else if (v.getId() == R.id.btn_last_order) {
      btnLastOrder();
    } else if (v.getId() == R.id.btn_input_money) {
      // 金额输入
      btnShowInputMoneyDialog(2);
    } else if (v.getId() == R.id.btn_save_class) {
      btnShowShiftDialog();
    } else if (v.getId() == R.id.btn_order_list) {
      startActivity(new Intent(CashierActivity.this, SaleListActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    } else if (v.getId() == R.id.btn_setting) {
      startActivity(new Intent(CashierActivity.this, MainV1Activity.class)
          .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    } else if (v.getId() == R.id.btn_scale_weight) {
      btnOpenScaleDialog();

    } else if (v.getId() == R.id.bt_search_goods_dialog) {
      // 商品搜索
      btnShowSearchGoodsDialog();
    } else if (v.getId() == R.id.btn_the_door) {
      // 开门
      btnOpenTheDoor();
    } else if (v.getId() == R.id.btn_clear_cache) {

      btnClearCache();
    } else if (v.getId() == R.id.btn_member) {
      // 会员认证
      btnShowMemberDialog();
    } else if (v.getId() == R.id.btn_clear) {
      // Clearing goes through clearData, so the cleared cart also becomes the last order.
      showOneDialog("是否清空选购的商品?", "确认", new SuperAutoHumenInterface() {
        @Override
        public void operateSuccess(Integer data, String result) {
          clearData();
          setGoodsNumber();
        }

        @Override
        public void operateError(Integer data, String result) {

        }
      });

    } else if (v.getId() == R.id.btn_model_di) {
      btnOpenAiModel();
    } else if (v.getId() == R.id.btn_order_tcps) {
      ShippingDialog dialog = new ShippingDialog(this);
      dialog.show();
    } else if (v.getId() == R.id.bt_store_input) {
      Intent intent = new Intent(CashierActivity.this, SubOrderActivity.class);
      startActivity(intent);
    }
    else if (v.getId() == R.id.btn_store_refund) {
      Intent intent = new Intent(CashierActivity.this, RefundSubOrderActivity.class);
      startActivity(intent);
    }
  }

  private void btnOpenAiModel() {
    // Downloads this shop's model file through AppUpdateDialog to a path built from the shop id.
    // Only the success callback calls initCamera, so camera capture and classification stay off
    // until a model download completes.
    String modelName = "/clt/" + BKBApplication.getShopId() + "clt.tflite";
    appUpdateDialog = new AppUpdateDialog(CashierActivity.this,
        "http://files.shop.example/" + BKBApplication.getShopId() + "clt.tflite",
        "更新AI训练模型。", true, modelName, 1, new SuperAutoHumenInterface() {
      @Override
      public void operateSuccess(Integer data, String result) {
        LogUtils.i("====》" + result);
        initCamera();
      }

      @Override
      public void operateError(Integer data, String result) {

      }
    });
    appUpdateDialog.show();
  }

  /**
   * Pending online orders from the last non-empty poll. printOrderList replaces it, and
   * reloadTodoOrderList empties it once the last entry's status change succeeds.
   */
  private List<OrderOutEntity> mTodoOrderList = new ArrayList<>();

  /**
   * False while a printed batch waits for its status updates; autoRun skips polling until this
   * turns true again or 30 waiting rounds pass.
   */
  private boolean isTodoOrderPrintDone = true;

  private void showTodoOrderDialog() {
    todoOrderDialog = new OrderDialog(CashierActivity.this)
        .setDatas(mTodoOrderList).setOnItemClickListener(new OrderDialog.OnItemClickListener() {
          @Override
          public void onItemClick() {
            // Clearing the flag before printing pauses order polling until reloadTodoOrderList, or
            // autoRun's fallback, sets it back.
            isTodoOrderPrintDone = false;
            for (OrderOutEntity entity : mTodoOrderList) {
              LogUtils.d("正在打印: " + entity.getCust_name());
              loadOrderDetail(entity.getOrder_id());
            }
          }
        });
    todoOrderDialog.show();
  }

  private void btnLastOrder() {
    showOneDialog("是否加载前个销售订单", "加载", new SuperAutoHumenInterface() {
      @Override
      public void operateSuccess(Integer data, String result) {
        // mLastOrder is filled only by clearData, so this restores the most recently cleared or
        // paid cart and replaces whatever is in mList.
        if (mLastOrder.isEmpty()) {
          BKBApplication.showToast("暂无前单");
        } else {
          mList.clear();
          mList.addAll(mLastOrder);
          refreshmlist();
          setGoodsNumber();
        }
      }

      @Override
      public void operateError(Integer data, String result) {

      }
    });
  }

  private void btnClearCache() {
    // Deletes everything in the app's cache directory, then goes back to login.
    File cacheDir = CashierActivity.this.getCacheDir();

    FileUtils.deleteAllInDir(cacheDir);

    btnJumpToLogin();
  }

  private void initTempFile(Bitmap bitmap) {
    String fileDir = "clt";
    // Writes the bitmap as a JPEG at quality 100 to upload.jpg in the app's private clt directory,
    // replacing the previous capture.
    File appDir = CashierActivity.this.getDir(fileDir, Context.MODE_PRIVATE);
    String uploadImageName = "upload.jpg";
    uploadFileTmp = new File(appDir, uploadImageName);

    FileOutputStream fos;
    try {
      fos = new FileOutputStream(uploadFileTmp);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * First, when a camera is ready, captures a photo whose classification later fills the scale
   * dialog's search keys. Then, independently of the photo, it opens the dialog when calc holds a
   * positive number.
   */
  private void btnOpenScaleDialog() {
    //扫描称
    if (cameraType > 0) {
      boolean isUsb = SPUtils.getInstance().getBoolean("SP_SW_CHECK_SUB", false);
      if (!isUsb) {
        // 进行集成模式
        BKBApplication.showToast("集成模式拍照中...");
        CameraUtil.screenPreview(new CameraUtil.OnImageCapturedListener() {
          @Override
          public void onImageCaptured(Bitmap bitmap, int rot) {
            LogUtils.d("========>拍照OK："+rot);
            initTempFile(bitmap);
            if (imageClassifierHelper != null) {
              LogUtils.d("========>正在AI检测");
              BKBApplication.showToast("物品识别中");
              imageClassifierHelper.classify(bitmap, rot);
            } else {
              LogUtils.d("========>AI模型加载失败");
              BKBApplication.showToast("AI模型加载失败");
            }
          }

          @Override
          public void onError() {
            BKBApplication.showToast("拍照失败");
          }
        });
      } else {
        uvcCameraHelper.startTakePhoto(true);
      }
    }

    //称重产品扫描
    if (StringUtil.isNumber(calc) && Integer.parseInt(calc) > 0) {
      scaleSearchDialog.show();
      scaleSearchDialog.setJZNumber(calc);
      scaleSearchDialog.initData();
    }
  }

  private void btnPendingOper() {
    // With an empty cart this only shows the held orders. Otherwise the cart is copied into a new
    // held order, the first held order is marked chosen, and mList is emptied.
    if (mList.isEmpty()) {
      if (pendingList.isEmpty()) {
        BKBApplication.showToast("暂无挂单");
      } else {
        showPendingDialog();
      }
    } else {
      PendingTitleInfo info = new PendingTitleInfo();
      info.setChoose(pendingList.isEmpty());
      List<GoodsEntity.DataBean> list = new ArrayList<>(mList);
      info.setList(list);
      pendingList.add(info);
      mList.clear();
      refreshmlist();
      showPendingDialog();
      setGoodsNumber();
    }
  }

  private void btnOpenNobodyModel(View v) {
    // A "model" value that is neither empty nor "0" means self-service is on. Leaving that mode
    // needs the stored password; entering it does not.
    String model = BKBApplication.get("model");
    LogUtils.d("=====flag：" + model);
    if (!TextUtils.isEmpty(model) && !"0".equals(model)) {
      PendingVipDialog pendingVipDialog = new PendingVipDialog(this, "密码", "", "请输入密码");
      pendingVipDialog.setOnItemClickListener(number -> {
        String pwd = BKBApplication.get("pwd");
        if (pwd.equals(number)) {
          setAutoSelfService(false);
        } else {
          BKBApplication.showToast("密码错误");
        }
      });
      pendingVipDialog.show();
    } else {
      setAutoSelfService(true);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void scaleEvent(ScaleEvent event) {
    Button btnScale = findViewById(R.id.btn_scale_weight);
    // Accepts readings that StringUtil.isNumber allows and that parse above 5: "001250" becomes
    // "1250", shown as 1250g and passed to the scale dialog. Any other reading hides the weight
    // button and leaves calc unchanged.
    if (StringUtil.isNumber(event.getCalc()) && Integer.parseInt(event.getCalc()) > 5) {
      calc = String.valueOf(Integer.parseInt(event.getCalc()));
      btnScale.setVisibility(View.VISIBLE);
      btnScale.setText(String.format("%sg", calc));
      if (scaleSearchDialog != null) {
        scaleSearchDialog.setJZNumber(calc);
      }
    } else {
      btnScale.setVisibility(View.GONE);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void finishEvent(FinishEvent event) {
    finish();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void reconnectUsbPrintEvent(ReconnectUsbPrintEvent event) {
    // Fetches the printer singleton again and reruns its setup when asked over EventBus.
    LogUtils.d("==========开始重连打印机=============");
    usbPrinter = UsbPrinter.getInstance();
    usbPrinter.initPrinter(CashierActivity.this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void closeUsbPrintEvent(CloseUsbPrintEvent event) {
    if (usbPrinter != null) {
      LogUtils.d("==========close打印机=============");
      usbPrinter.closeDevice();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void finishCashierAc(FinishCashierEvent event) {
    finish();
  }

  private void setAutoSelfService(boolean selfService) {
    // Switches the layouts and saves the choice under "model" ("1" for self-service, "0" for
    // manager). initView restores it on the next start, and the pay button reads it to refuse
    // cash.
    if (selfService) {
      LogUtils.d("=======》进入自助模式");
      findViewById(R.id.ll_self_service).setVisibility(View.VISIBLE);
      findViewById(R.id.ll_buttons).setVisibility(View.GONE);
      findViewById(R.id.ll_manager_layout).setVisibility(View.GONE);

      BKBApplication.save("model", "1");
      isSelfService = true;
    } else {
      LogUtils.d("=======》进入管理模式");
      findViewById(R.id.ll_manager_layout).setVisibility(View.VISIBLE);
      findViewById(R.id.ll_buttons).setVisibility(View.VISIBLE);
      findViewById(R.id.ll_self_service).setVisibility(View.GONE);
      BKBApplication.save("model", "0");
      isSelfService = false;
    }
  }

  /**
   * Last accepted search code and the time it was accepted; searchGoods uses them to reject the
   * same code repeated within 500 ms.
   */
  private String lastSearchCode;
  private long lastSearchTime;

  private void scanResult(String authCode) {
    // Routes a scan by its content, and the first match wins: "COUPON" anywhere, a "TG" prefix,
    // "USER" anywhere, 18-character codes starting 10 to 15, 16 to 24 character codes starting 25
    // to 30 or 12, a "33" prefix, then any numeric code as a product barcode. An 18-character code
    // starting 12 therefore takes the first payment branch.
    LogUtils.d("=====扫码结果：" + authCode);
    // Codes shorter than 2 characters stop here, which keeps the substring(0, 2) checks below in
    // range.
    if (authCode.length() < 2) return;
    if (authCode.contains("COUPON")) {// 优惠券码
      queryUserByCoupon(authCode);
    } else if (authCode.startsWith("TG")) {// 核销
      sendPartyScan(authCode);
    }else if (authCode.contains("USER")) {// 会员码
      queryUser(authCode, "", "");
    } else if (authCode.length() == 18 && ("10".equals(authCode.substring(0, 2)) || "11".equals(authCode.substring(0, 2))
        || "12".equals(authCode.substring(0, 2)) || "13".equals(authCode.substring(0, 2))
        || "14".equals(authCode.substring(0, 2)) || "15".equals(authCode.substring(0, 2)))) {
      // payIsDone is false while a payment request is outstanding, so a second payment scan is
      // refused until the reply arrives.
      if (payIsDone) {
        if (mList != null && !mList.isEmpty()) {
          showProgressDialog("请稍等...");
          wxPayByScan(authCode);
        } else {
          Toast.makeText(CashierActivity.this, "请先添加商品", Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(CashierActivity.this, "正在支付中请稍后...", Toast.LENGTH_SHORT).show();
      }
    } else if (authCode.length() >= 16 && authCode.length() <= 24 && ("25".equals(authCode.substring(0, 2)) || "26".equals(authCode.substring(0, 2))
        || "12".equals(authCode.substring(0, 2)) || "27".equals(authCode.substring(0, 2))
        || "28".equals(authCode.substring(0, 2)) || "29".equals(authCode.substring(0, 2))
        || "30".equals(authCode.substring(0, 2)))) {
      if (payIsDone) {
        if (mList != null && !mList.isEmpty()) {
          showProgressDialog("请稍等...");
          wxPayByScan(authCode);
        } else {
          Toast.makeText(CashierActivity.this, "请先添加商品", Toast.LENGTH_SHORT).show();
        }
      } else {
        Toast.makeText(CashierActivity.this, "正在支付中请稍后...", Toast.LENGTH_SHORT).show();
      }
    } else if ("33".equals(authCode.substring(0, 2))) {// 订单备货
      sendReadyGoods(authCode);
    } else if (StringUtil.isNumber(authCode)) {// 搜索产品
      searchGoods(authCode, 1, 0);
    } else {
      BKBApplication.showToast("非法输入");
    }
  }

  private void initView() {

    recyclerView = findViewById(R.id.recyclerview);
    // Restores the cart saved by refreshmlist, so items survive an app restart.
    String tempGoods = BKBApplication.get("TEMP_CAR_GOODS");
    if (tempGoods != null && tempGoods.length() > 0) {
      Type type = new TypeToken<List<GoodsEntity.DataBean>>() {
      }.getType();
      List<GoodsEntity.DataBean> tempList = new Gson().fromJson(tempGoods, type);
      mList.addAll(tempList);
    }
    adapter = new CashierVAdapter(mList);
    recyclerView.setLayoutManager(new GridLayoutManager(CashierActivity.this, 3));
    recyclerView.addItemDecoration(new ItemGridDecoration(this, 1, R.color.color_blue));
    recyclerView.setAdapter(adapter);

    llTodoOrder = findViewById(R.id.ll_todo_order);
    tvTodoOrder = findViewById(R.id.tv_todo_order);
    icMiniProject = findViewById(R.id.ic_mini_project);
    icMiniSuggt = findViewById(R.id.ic_mini_suggt);
    Glide.with(this).load("https://www.shop.example/api/pic/info?cid=" +
        BKBApplication.get("CID") + "&merId=" + BKBApplication.getShopId() + "&time=" + System.currentTimeMillis()).into(icMiniProject);

    Glide.with(this).load("http://map.shop.example/static/suggt1.png").into(icMiniSuggt);

    //region 条码枪绑定监听

    // 监听扫描枪
    mScanGunKeyEventHelper = new ScanGunKeyEventHelper();
    // 设置监听
    mScanGunKeyEventHelper.setOnBarCodeCatchListener(this);

    //endregion

    Button tvShopName = findViewById(R.id.tv_shop_name);
    tvShopName.setText(String.format("%s(%s)", BKBApplication.getShopName(), AppUtil.getVersionCode(CashierActivity.this)));

    tvToDoInfo = findViewById(R.id.tv_oper_message);
    tvToDoInfo.setOnClickListener(v -> {
      appUpdateDialog = new AppUpdateDialog(CashierActivity.this, "http://files.shop.example//static/clt-syxt.apk", "1.按默认路径升级。下载完成后，如果你无法安装。可到文件管理器找到下载好的应用，直接安装。下载目录：文件管理器:/clt/update.apk", true);
      appUpdateDialog.show();
    });

    // Tapping a line selects it alone. With a price edit pending the price dialog opens; otherwise
    // the quantity dialog opens and the item is spoken.
    adapter.setOnItemClickListener((adapter, view, position) -> {
      for (GoodsEntity.DataBean bean : mList) {
        bean.setChoose(false);
      }
      mList.get(position).setChoose(true);
      chooseData = mList.get(position);
      LogUtils.d("=====当前商品" + chooseData.getName());
      if (btnType > 0) {
        btnChangePriceDialog(btnType);
      } else {
        showNumberDialog("");
        speekGoodsName();
        refreshmlist();
      }

    });

    TextView tvUserName = findViewById(R.id.tv_user_name);
    tvUserName.setText(String.format("%s", BKBApplication.get("nickName")));

    tvGoodsNumber = findViewById(R.id.tv_goods_number);
    tvGoodsPrice = findViewById(R.id.tv_goods_price);

    // Cash payment is refused in self-service mode ("model" is "1") and when the cart is empty.
    findViewById(R.id.btn_pay).setOnClickListener(v -> {
      String flag = BKBApplication.get("model");
      if ("1".equals(flag)) {
        BKBApplication.showToast("自助模式不能使用现金，请用付款码支付。");
      } else if (mList.isEmpty()) {
        BKBApplication.showToast("商品列表为空");
      } else {
        showPayDialog();
      }

    });
    llVipLayout = findViewById(R.id.ll_vip_layout);
    tvVipName = findViewById(R.id.tv_vip_name);

    llCoupon = findViewById(R.id.ll_coupon);
    tvCoupon = findViewById(R.id.tv_coupon);

    llTodoOrder.setOnClickListener(v -> {
      showTodoOrderDialog();
    });

    String flag = BKBApplication.get("model");
    LogUtils.d("=====flag：" + flag);
    if ("1".equals(flag)) {
      setAutoSelfService(true);
    } else {
      setAutoSelfService(false);
    }
    if (hasSecDisplay) {
      findViewById(R.id.ll_noSecDisplay).setVisibility(View.GONE);
    }

    // Totals are computed here only when the restored cart has items; with an empty cart the price
    // labels keep their layout text until the first change.
    if (mList.size() > 0) {
      setGoodsNumber();
      refreshmlist();
    }
    initScaleDialog();
  }

  private void speekGoodsName() {
    // Warns when the member price (retail_price) is above the regular price (unit_price).
    // Otherwise it speaks quantity, unit and name, and adds the member saving for non-members when
    // decrement from the last setGoodsNumber is above 1.5.
    if (chooseData.getRetail_price() > chooseData.getUnit_price()) {
      starAutoTTS("警告，当前商品会员价高于零售价！", "" + chooseData.getId());
    } else {
      if (!isVip && decrement > 1.5) {
        starAutoTTS(chooseData.getShopNum() + chooseData.getGoods_unit() + chooseData.getName() + "注册会员,可减" + decimalTwoFormat.format(decrement) + "元", "" + chooseData.getId());
      } else {
        starAutoTTS(chooseData.getShopNum() + chooseData.getGoods_unit() + chooseData.getName(), "" + chooseData.getId());
      }
    }
  }

  /**
   * 结算
   */
  private void showPayDialog() {

    // Input that does not parse as a float is announced and rejected; a valid amount goes to
    // CashierPriceCallback after a confirmation dialog.
    PendingVipDialog pendingVipDialog = new PendingVipDialog(CashierActivity.this, "现金结算", "", "无找零直接点确定");
    pendingVipDialog.setShowType(PendingVipDialog.COUPON);
    pendingVipDialog.setOnItemClickListener(number -> {
      LogUtils.i("=====number:" + number);
      float price;
      try {
        price = Float.parseFloat(number);
      } catch (NumberFormatException e) {
        starAutoTTS("金额输入错误", "");
        ToastUtils.showShort("金额输入错误");
        return;
      }
      showOneDialog("确认现金结算？", "结算", new CashierPriceCallback(this, price));
    });
    pendingVipDialog.show();
    pendingVipDialog.setNum(0);
  }

  /**
   * 现金支付
   */
  final synchronized void cashPayment(){
    // Synchronized on the activity, so concurrent callers run this check one at a time. With a
    // coupon, getPrice is compared with the coupon's minimum: at a minimum of 50 and a price of
    // 42.5 the dialog reports 7.50 missing and still lets the cashier submit.
    if (couponInfosV1 != null) {
      double price = getPrice();
      if (price >= couponInfosV1.getMinMoney()) {
        orderSubmit();//提交订单
      } else {
        double lackPrice = (couponInfosV1.getMinMoney() - price);
        AlertDialog.Builder builder = new AlertDialog.Builder(CashierActivity.this);
        builder.setTitle("优惠券不可用");
        builder.setMessage(String.format("金额不够,还差%s元。是否继续结算?", decimalTwoFormat.format(lackPrice)));
        builder.setCancelable(false);
        builder.setPositiveButton("确定", (dialog, which) -> {
          dialog.dismiss();
          orderSubmit();//提交订单
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
          dismissProgressDialog();
          dialog.dismiss();
        });
        builder.show();
      }
    } else {
      orderSubmit();//提交订单
    }
  }

  private void btnShowMemberDialog() {
    PendingVipDialog pendingVipDialog = new PendingVipDialog(CashierActivity.this, "手机号：", "", "会员认证");
    // Looks up a member by the phone number typed into the dialog.
    pendingVipDialog.setOnItemClickListener(number -> {
      queryUser("", number, "");
    }).setShowType(PendingVipDialog.MEMBER_TYPE);
    pendingVipDialog.show();
  }

  private void btnShowSearchGoodsDialog() {
    CommonSearchDialog commonDialog = new CommonSearchDialog("1", CashierActivity.this)
        .setOnItemClickListener(item -> {
          // Merges the picked item into a line with the same id when both quantities are numeric,
          // adding the picked quantity; otherwise the item becomes a new selected line.
          boolean hasGoods = false;
          for (GoodsEntity.DataBean bean : mList) {
            bean.setChoose(false);
            if (item.getId().equals(bean.getId()) && StringUtil.isNumber(item.getShopNum())
                && StringUtil.isNumber(bean.getShopNum())) {
              int num = Integer.parseInt(bean.getShopNum());
              int dataNum = Integer.parseInt(item.getShopNum());
              bean.setShopNum(String.valueOf(num + dataNum));
              bean.setChoose(true);
              chooseData = bean;
              hasGoods = true;
            }
          }
          if (!hasGoods) {
            item.setChoose(true);
            chooseData = item;
            mList.add(item);
          }

          setGoodsNumber();
          speekGoodsName();
          scrollToCurentItem();
          refreshmlist();
        });
    commonDialog.show();
  }

  private void queryUserByCoupon(String coupon) {
    HashMap<String, String> params = new HashMap<>();
    params.put("id", coupon);
    JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));
    // Looks up the coupon by its scanned text. The coupon is kept even without an owner, and the
    // coupon row is shown either way. An owner whose mobile is longer than 2 characters also
    // switches the cart to member prices and has the mobile's last four digits spoken.
    EasyHttp.post(this).api(ServerApi.QUERY_USER_BY_COUPON).body(jsonBody)
        .request(new HttpCallback<BaseResponse<CouponInfosV1>>(CashierActivity.this) {
          @Override
          public void onSucceed(BaseResponse<CouponInfosV1> result) {
            super.onSucceed(result);
            couponInfosV1 = result.getData();
            CouponInfosV1 tempInfoCoupons = result.getData();
            if (tempInfoCoupons.getUser() != null && tempInfoCoupons.getUser().getMobile().length() > 2) {
              isVip = true;
              setAdapterVip(true);
              llVipLayout.setVisibility(View.VISIBLE);
              String mobile = tempInfoCoupons.getUser().getMobile();
              String meg = "欢迎手机尾号" + mobile.subSequence(mobile.length() - 4, mobile.length()) + "的用户。" + "你获得" +
                  tempInfoCoupons.getMoney() + "元的红包，满" + tempInfoCoupons.getMinMoney() + "元可用。";
              starAutoTTS(meg, "vipId1");
              if (hasSecDisplay) {
                EventBus.getDefault().post(new SecMessageEvent("2", tempInfoCoupons.getUser().getMobile(), "满" + tempInfoCoupons.getMinMoney() + "减" + tempInfoCoupons.getMoney()));
              }
              tvVipName.setText(tempInfoCoupons.getUser().getNickname() + "   " + tempInfoCoupons.getUser().getMobile() + " 优惠卷" +
                  tempInfoCoupons.getMoney() + "元,满" + tempInfoCoupons.getMinMoney() + "元可用");
            } else {
              llVipLayout.setVisibility(View.GONE);
            }

            llCoupon.setVisibility(View.VISIBLE);
            tvCoupon.setText(String.format("满%s减%s", tempInfoCoupons.getMinMoney(), tempInfoCoupons.getMoney()));
            // Recomputing totals decides, through isUseCoupon, whether the coupon applies.
            setGoodsNumber();
          }
        });
  }

  private void setAdapterVip(boolean vip) {
    // Tells the adapter which price column to show and recomputes totals; callers set isVip first,
    // so setGoodsNumber uses the matching prices.
    if (adapter != null) {
      adapter.setVip(vip);
      refreshmlist();
    }
    setGoodsNumber();
  }

  private void queryUser(String key, String phone, String mess) {
    HashMap<String, String> params = new HashMap<>();
    // Sends key when one is given and the mobile otherwise; push handlers pass null as key, which
    // TextUtils.isEmpty treats as empty. A null result clears userInfos and changes nothing else,
    // and the spoken greeting adds mess and, when there is more than 1 point, the member's points.
    if (TextUtils.isEmpty(key)) {
      params.put("mobile", phone);
    } else {
      params.put("key", key);
    }

    JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));
    EasyHttp.post(this).api(ServerApi.QUERY_USER).body(jsonBody)
        .request(new HttpCallback<BaseResponse<UserInfoV1>>(CashierActivity.this) {
          @Override
          public void onSucceed(BaseResponse<UserInfoV1> result) {
            super.onSucceed(result);
            userInfos = result.getData();
            UserInfoV1 tempUser = result.getData();
            if (tempUser == null) return;
            isVip = true;
            setAdapterVip(true);
            llVipLayout.setVisibility(View.VISIBLE);
            tvVipName.setText(tempUser.getMobile());
            String mobile = tempUser.getMobile();
            String meg = "欢迎手机尾号" + mobile.subSequence(mobile.length() - 4, mobile.length()) + "的用户。" + mess;

            if (hasSecDisplay) {
              EventBus.getDefault().post(new SecMessageEvent("1", tempUser.getMobile(), tempUser.getAll_bonuses() + ""));
            }
            if (tempUser.getAll_bonuses() > 1) {
              meg += "当前积分：" + tempUser.getAll_bonuses();
            }
            starAutoTTS(meg, "vipId");

          }
        });
  }

  private void clearData() {
    if (BKBApplication.handler != null) {
      // Runs the reset later on the application handler's thread; when that handler is null
      // nothing is reset. mList is copied into mLastOrder before it is cleared, and that copy is
      // what btnLastOrder restores.
      BKBApplication.handler.post(() -> {
        chooseData = null;
        mLastOrder.clear();
        mLastOrder.addAll(mList);
        mList.clear();
        adapter.notifyDataSetChanged();
        couponInfosV1 = null;
        userInfos = null;
        llCoupon.setVisibility(View.GONE);
        tvCoupon.setText("");
        llVipLayout.setVisibility(View.GONE);
        tvVipName.setText("");
        isVip = false;
        userName = "";
        cashReceived = 0;
        setAdapterVip(false);
        if (hasSecDisplay) {
          EventBus.getDefault().post(new SecMessageEvent("1", "", ""));
          EventBus.getDefault().post(new SecMessageEvent("2", "", ""));
        }
      });
      LogUtils.i("=========fs");
    }
  }

  private void btnChangePriceDialog(Integer type) {
    // Type 1 edits retail_price (member price), type 2 edits unit_price (regular price), and type
    // 0 only reads extra_price. Without a selected item btnType stays set, so the next tap comes
    // back here.
    if (chooseData == null) {
      BKBApplication.showToast("先选择修改项。");
      starAutoTTS("请选择左边修改项！", "fff");
      return;
    } else {
      btnType = 0;
    }

    String subject = "";
    String oldvalue = "";
    if (type == 0) {
      subject = "成本价";
      oldvalue = chooseData.getExtra_price() + "";

    } else if (type == 1) {
      subject = "会员价";
      oldvalue = chooseData.getRetail_price() + "";
    } else if (type == 2) {
      subject = "零售价";
      oldvalue = chooseData.getUnit_price() + "";
    }
    PendingVipDialog pendingVipDialog = new PendingVipDialog(CashierActivity.this, "修改" + subject, oldvalue, chooseData.getName());
    pendingVipDialog.setOnItemClickListener(number -> {
      // A "remove" answer or empty input cancels the edit.
      if ("remove".equals(number) || number.isEmpty()) return;
      // The reserved manual-amount item is not sent to the server and keeps its prices.
      if (!"00000000001".equals(chooseData.getGoods_sn())) {
        LogUtils.d("=====修改后的值" + number);
        starAutoTTS("当前数量" + number, "ddsf");
        // The local price changes right away whatever the server replies; the request only reports
        // success by toast.
        double newValue = Double.valueOf(number);

        HashMap<String, String> params = new HashMap<>();
        params.put("type", "" + type);
        params.put("newValue", number);
        params.put("goodsId", chooseData.getId() + "");
        EasyHttp.post(this).api(ServerApi.CHANGE_GOODS).body(new JsonBody(GsonUtils.toJson(params)))
            .request(new HttpCallback<BaseResponse<String>>(CashierActivity.this) {
              @Override
              public void onSucceed(BaseResponse<String> result) {
                super.onSucceed(result);
                ToastUtils.showShort("修改成功。");
              }
            });


        if (type == 1) {// 会员价
          chooseData.setRetail_price(newValue);
        }
        if (type == 2) {// 零售价
          chooseData.setUnit_price(newValue);
        }
      }
      refreshmlist();
      setGoodsNumber();
    }).setShowType(PendingVipDialog.COUPON);
    String title = "是否确定修改【" + chooseData.getName() + "】的" + subject + "?";
    starAutoTTS(title, "" + System.currentTimeMillis());
    // The price input opens only after the cashier confirms the spoken question.
    showOneDialog(title, "修改", new SuperAutoHumenInterface() {
      @Override
      public void operateSuccess(Integer data, String result) {
        pendingVipDialog.show();
      }

      @Override
      public void operateError(Integer data, String result) {

      }
    });

  }

  /**
   * 显示数字键盘
   */
  private void showNumberDialog(String key) {
    PendingVipDialog pendingVipDialog = new PendingVipDialog(CashierActivity.this, "修改数量:", chooseData.getShopNum(), chooseData.getName());
    pendingVipDialog.setOnItemClickListener(number -> {
      // For the reserved manual-amount item the typed amount is stored in shopNum as cents: 12.34
      // times 100 rounds to 1234. For other items only digit-only input (StringUtils.isNumeric)
      // replaces the quantity, so "2.5" is ignored, and "remove" deletes the line.
      if ("00000000001".equals(key) && !"remove".equals(number) && !number.isEmpty()) {
        starAutoTTS("手输金额" + number + "元", "ddsf");
        double cents = Double.parseDouble(number) * 100;
        int centsInt = (int) Math.round(cents);
        chooseData.setShopNum("" + centsInt);
      } else {
        try {
          if (!number.isEmpty() && StringUtils.isNumeric(number)) {
            starAutoTTS("当前数量" + number, "ddsf");
            chooseData.setShopNum(number);
          } else {
            LogUtils.d("=====" + number);
            if (number.equals("remove")) {
              starAutoTTS("删除商品" + chooseData.getName(), "");
              mList.remove(chooseData);
              refreshmlist();

            }
          }
        }catch (Exception e) {
          // Any exception here is announced, and the method returns without recomputing totals.
          starAutoTTS("手输金额按钮输入", "");
          e.printStackTrace();
          return;
        }

      }
      refreshmlist();
      setGoodsNumber();
    }).setShowType(PendingVipDialog.COUPON);
    pendingVipDialog.show();
  }

  private void refreshmlist() {
    // Saves the whole cart as JSON on every call, and initView restores from this save; it then
    // sends the list to the secondary display and redraws. A cart change that skips this call is
    // neither saved nor shown.
    Gson gson = new Gson();
    String json = gson.toJson(mList);
    BKBApplication.save("TEMP_CAR_GOODS", json);
    LogUtils.d("===缓存购物车列表：" + json);
    if(hasSecDisplay){
      EventBus.getDefault().post(mList);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * 挂单
   */
  private void showPendingDialog() {
    if (pendingDialog == null) {
      pendingDialog = new PendingOrderDialog(this);
      pendingDialog.setOnClearClickListener((data, choosePosition) -> {
        // A negative position clears every held order, an in-range position removes just that
        // order, and an out-of-range position changes nothing.
        if (choosePosition < 0) {
          pendingList.clear();
        } else if (choosePosition < pendingList.size()) {
          pendingList.remove(choosePosition);
        }
        setGoodsNumber();
      });
      pendingDialog.setOnNextClickListener((data, choosePosition) -> {
        // Resuming a held order replaces the current cart instead of merging with it and removes
        // the order from the held list; the button label then shows how many remain.
        mList.clear();
        mList.addAll(data);
        pendingList.remove(choosePosition);
        Button btn = findViewById(R.id.btn_pending_order);
        btn.setText("挂单" + pendingList.size());
        refreshmlist();
        setGoodsNumber();
      });
    }

    pendingDialog.setDatas(pendingList);
    pendingDialog.setOnShowListener(dialog -> {
      pendingDialog.notifyPendingAdapter();
    });
    pendingDialog.show();
  }


  /**
   * 通过条码
   */
  private void searchGoods(String authCode, int type, double stPrice) {
    // Closes the online-order dialog, then, when type is 1, rejects the same code if it comes
    // within 500 ms of the last accepted search. Only accepted searches update the time: after an
    // accepted scan at 1000 ms, a repeat at 1300 is refused and one at 1600 passes, 600 ms later.
    dismissCustomDialog();
    if (!TextUtils.isEmpty(lastSearchCode) && lastSearchCode.equals(authCode) && type == 1) {
      long now = System.currentTimeMillis();
      if (now - lastSearchTime < 500) {
        starAutoTTS("你扫的太快了！", "---");
        return;
      }
    }
    lastSearchCode = authCode;
    lastSearchTime = System.currentTimeMillis();
    HashMap<String, String> params = new HashMap<>();
    params.put("key", authCode);
    EasyHttp.post(this).api(ServerApi.GOODS_INFO).body(new JsonBody(GsonUtils.toJson(params)))
        .request(new HttpCallback<GoodsEntity>(this) {
          @Override
          public void onSucceed(GoodsEntity result) {
            super.onSucceed(result);
            List<GoodsEntity.DataBean> list = result.getData();
            if (list.isEmpty() || list.size() == 0) {
              BKBApplication.showToast("未找到商品：" + authCode);
              starAutoTTS("未找到商品！", "");
            } else {
              // Type 1 adds the item or increments its line; any other type rescales its prices to
              // stPrice through setGoodsShowStatus.
              if (type == 1) {
                checkSearchGoodsNumber(list);
              } else {
                setGoodsShowStatus(list, stPrice);
              }
              // The reserved manual-amount code opens the number pad after its item is added, so
              // the cashier can type the amount.
              if ("00000000001".equals(authCode)) {
                LogUtils.d("===========打开数字键盘");
                showNumberDialog("00000000001");
              }
            }

          }

          @Override
          public void onFail(Exception e) {
            starAutoTTS("暂未找到商品", "notFoundGoods");
          }
        });
  }

  /**
   * 金额修改处理
   */
  private void setGoodsShowStatus(List<GoodsEntity.DataBean> list, double stPrice) {
    LogUtils.d("======" + list.size());
    // Rescales the found item to price stPrice while keeping its member-to-regular ratio, rounded
    // to two decimals: unit 10.00, retail 9.00 and stPrice 5 give ratio 0.9, unit 5 and retail
    // 4.5. An existing line with the same id instead gets stPrice added to its unit price and
    // ratio times stPrice added to its retail price, and its quantity is unchanged.
    GoodsEntity.DataBean data = list.get(0);
    data.setShopNum("1");
    double data_unitprice = getTwoDecimal(data.getUnit_price());
    double dataPresent = data.getRetail_price() / data_unitprice;

    double data_price = getTwoDecimal(dataPresent) * stPrice;

    data.setUnit_price(stPrice);
    data.setRetail_price(data_price);
    boolean hasGoods = false;
    for (GoodsEntity.DataBean bean : mList) {
      bean.setChoose(false);
      if (bean.getId().equals(data.getId())) {
        hasGoods = true;
        double unit_price = getTwoDecimal(bean.getUnit_price());
        double present = bean.getRetail_price() / unit_price;
        double retail_price = getTwoDecimal(present) * stPrice;

        bean.setUnit_price(unit_price + stPrice);
        bean.setRetail_price(bean.getRetail_price() + retail_price);
        bean.setChoose(true);
        chooseData = bean;
        break;
      }
    }
    if (!hasGoods) {
      chooseData = list.get(0);
      mList.add(list.get(0));
    }
    setGoodsNumber();
    speekGoodsName();
    scrollToCurentItem();
    refreshmlist();
  }

  /**
   * 检测是否包含相同产品
   */
  private void checkSearchGoodsNumber(List<GoodsEntity.DataBean> list) {
    LogUtils.d("====>list.size():" + list.size());
    // Several matches open a picker. A single match increments the existing line by one, or joins
    // the cart with quantity 1, and becomes the selection.
    if (list.size() > 1) {
      showGoodsDialog(list);
    } else {
      GoodsEntity.DataBean data = list.get(0);
      data.setShopNum("1");
      boolean hasGoods = false;
      for (GoodsEntity.DataBean bean : mList) {
        bean.setChoose(false);
        if (bean.getId().equals(data.getId())) {
          hasGoods = true;
          int num = Integer.parseInt(bean.getShopNum());
          bean.setShopNum(String.valueOf(num + 1));
          bean.setChoose(true);
          chooseData = bean;
          LogUtils.d("====" + chooseData.getName());
        }
      }
      if (!hasGoods) {
        chooseData = list.get(0);
        mList.add(list.get(0));
      }
      setGoodsNumber();
      speekGoodsName();
      scrollToCurentItem();
      refreshmlist();
    }
  }

  private void scrollToCurentItem() {
    // Scrolls to the selected line and falls back to position 0 if its id is absent. A non-empty
    // goods_specification_ids is then searched as another code, which adds that linked item
    // through the same path, including this method again for the linked item's own value.
    int position = 0;
    for (int i = 0; i < mList.size(); i++) {
      if (mList.get(i).getId().intValue() == chooseData.getId().intValue()) {
        position = i;
        break;
      }
    }
    LogUtils.d(" ====定位到：" + position);
    recyclerView.scrollToPosition(position);

    LogUtils.d("=======>搭赠商品：" + chooseData.getGoods_specification_ids());
    if (!StringUtil.isNullOrEmpty(chooseData.getGoods_specification_ids())) {
      searchGoods(chooseData.getGoods_specification_ids(), 1, 0);
    }

  }

  private void dismissCustomDialog() {
    if (todoOrderDialog != null && todoOrderDialog.isShowing()) {
      todoOrderDialog.dismiss();
    }
  }

  final void setGoodsNumber() {
    // Recomputes every total from mList. price uses member prices when isVip and regular prices
    // otherwise, while vipPrice always uses member prices and allPrice regular ones. A line with a
    // gift_num is charged for calc(quantity, gift_num) units.
    allPrice = 0;
    double price = 0;
    int shopNum = 0;
    vipPrice = 0;
    for (GoodsEntity.DataBean bean : mList) {
      if (bean.getGift_num() == null || bean.getGift_num() == 0) {
        // 一般商品
        if (isVip) {
          price += (bean.getRetail_price() * Long.parseLong(bean.getShopNum()));
        } else {
          price += (bean.getUnit_price() * Long.parseLong(bean.getShopNum()));
        }
        vipPrice += (bean.getRetail_price() * Long.parseLong(bean.getShopNum()));
        allPrice += (bean.getUnit_price() * Long.parseLong(bean.getShopNum()));
      } else {
        // 搭赠
        if (isVip) {
          price += (bean.getRetail_price() * calc(Integer.parseInt(bean.getShopNum()), bean.getGift_num()));
        } else {
          price += (bean.getUnit_price() * calc(Integer.parseInt(bean.getShopNum()), bean.getGift_num()));
        }
        vipPrice += (bean.getRetail_price() * calc(Integer.parseInt(bean.getShopNum()), bean.getGift_num()));
        allPrice += (bean.getUnit_price() * calc(Integer.parseInt(bean.getShopNum()), bean.getGift_num()));
      }

      // Piece count: lines with is_delete 0 and a goods_sn not starting "0000000" add their
      // quantity, and every other line adds 1, so a manual amount of 1234 cents counts as one
      // piece.
      if (bean.getIs_delete() == 0 && !bean.getGoods_sn().startsWith("0000000")) {
        shopNum += Integer.parseInt(bean.getShopNum());
      } else {
        shopNum++;// 没有条码的商品数量
      }
    }
    tvGoodsNumber.setText(String.format("合计：共%s件", shopNum));
    couponPrice = allPrice - price;
    if (couponInfosV1 != null) {
      // The coupon threshold leaves out promotion_tag 1 lines. With price 60, promoted lines worth
      // 15 and a minimum of 50, 45 falls short, so no coupon is applied and the label shows both
      // 60.00 and 45.00.
      double realDiscountPrice = calcNoDiscountPrice(price);
      if (realDiscountPrice >= couponInfosV1.getMinMoney()) {
        isUseCoupon = true;
        price -= couponInfosV1.getMoney();

        if (cashReceived != 0.0) {
          tvGoodsPrice.setText(String.format("%s (满减%s) (现金:%s,差:%s)", decimalTwoFormat.format(price), couponInfosV1.getMoney(), cashReceived, decimalTwoFormat.format(price - cashReceived)));
        } else {
          tvGoodsPrice.setText(String.format("%s (已满减%s元)", decimalTwoFormat.format(price), couponInfosV1.getMoney()));
        }
        couponPrice -= couponInfosV1.getMoney();
      } else {
        if (cashReceived != 0.0) {
          tvGoodsPrice.setText(String.format("%s (现金:%s,差:%s)", decimalTwoFormat.format(price), cashReceived, decimalTwoFormat.format(price - cashReceived)));
        } else {
          tvGoodsPrice.setText(String.format("总金额:%s,参与优惠金额:%s", decimalTwoFormat.format(price), decimalTwoFormat.format(realDiscountPrice)));
        }
        isUseCoupon = false;
      }
    } else {
      isUseCoupon = false;
      if (cashReceived != 0.0) {
        tvGoodsPrice.setText(String.format("%s (现金:%s,差:%s)", decimalTwoFormat.format(price), cashReceived, decimalTwoFormat.format(price - cashReceived)));
      } else {
        tvGoodsPrice.setText(decimalTwoFormat.format(price));
      }

    }

    owedPrice = price;
    decrement = 0;
    // decrement is the saving member prices give across the whole cart, computed the same way
    // whether or not isVip is set.
    decrement = allPrice - vipPrice;
    // Non-members see the join prompt and members the amount already saved; both non-member
    // branches use the same text.
    if (shopNum != 0 && !isVip) {
      setJoinVipTips("扫码加入会员立享");
    } else if (!isVip) {
      setJoinVipTips("扫码加入会员立享");
    } else {
      setJoinVipTips("尊敬的会员，当前已减");
    }

    // Type "3" carries the tip line and the totals to the secondary screen.
    if (hasSecDisplay) {
      EventBus.getDefault().post(new SecMessageEvent("3", tvToDoInfo.getText().toString(), tvGoodsNumber.getText().toString() + " " + tvGoodsPrice.getText().toString()));
      LogUtils.d("===============>发送总额");
    }
  }

  private void setJoinVipTips(String tips) {
    // Colours the tip white, the amount red and the trailing 元 white. For a 10-character tip and
    // decrement 3.5, content is 14 characters long and content2 15, so red covers 10 to 14 and
    // white covers 14 to 15.
    int length = tips.length();
    String content = String.format("%s%s", tips, decimalTwoFormat.format(decrement));
    String content2 = String.format("%s%s元", tips, decimalTwoFormat.format(decrement));
    SpannableStringBuilder builder = new SpannableStringBuilder(content2);
    ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.parseColor("#ffffff"));
    ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#DD001B"));
    ForegroundColorSpan white2Span = new ForegroundColorSpan(Color.parseColor("#ffffff"));
    builder.setSpan(whiteSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(redSpan, length, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    builder.setSpan(white2Span, content.length(), content2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    tvToDoInfo.setText(builder);
  }

  private double calcNoDiscountPrice(double price) {
    // Subtracts promotion_tag 1 lines from price, charged the same way setGoodsNumber charged
    // them, leaving the amount that counts toward a coupon minimum.
    for (GoodsEntity.DataBean bean : mList) {
      if (bean.getPromotion_tag() == 1) {

        if (bean.getGift_num() == null || bean.getGift_num() == 0) {
          // 一般商品
          if (isVip) {
            price -= (bean.getRetail_price() * Long.parseLong(bean.getShopNum()));
          } else {
            price -= (bean.getUnit_price() * Long.parseLong(bean.getShopNum()));
          }
        } else {
          // 搭赠
          if (isVip) {
            price -= (bean.getRetail_price() * calc(Integer.parseInt(bean.getShopNum()), bean.getGift_num()));
          } else {
            price -= (bean.getUnit_price() * calc(Integer.parseInt(bean.getShopNum()), bean.getGift_num()));
          }
        }

      }
    }
    return price;
  }

  private double getPrice() {
    // Sums each line at its full quantity, without the gift reduction setGoodsNumber applies;
    // cashPayment's coupon check is its caller.
    double price = 0;
    for (GoodsEntity.DataBean bean : mList) {
      if (isVip) {
        price += (bean.getRetail_price() * Long.parseLong(bean.getShopNum()));
      } else {
        price += (bean.getUnit_price() * Long.parseLong(bean.getShopNum()));
      }
    }
    return price;
  }

  /**
   * 显示弹出商品，给用户选择。
   */
  private void showGoodsDialog(List<GoodsEntity.DataBean> list) {
    // The picked item gets quantity 1 and either increments the matching line by one or joins the
    // cart; this path does not speak the item.
    CommonSearchDialog customDialog = new CommonSearchDialog(this)
        .setDatas(list)
        .setOnItemClickListener(item -> {
          item.setChoose(true);
          item.setShopNum("1");

          boolean hasGoods = false;
          for (GoodsEntity.DataBean bean : mList) {
            bean.setChoose(false);
            if (bean.getId().equals(item.getId())) {
              hasGoods = true;
              int num = Integer.parseInt(bean.getShopNum());
              bean.setShopNum(String.valueOf(num + 1));
              bean.setChoose(true);
              chooseData = bean;
            }
          }
          if (!hasGoods) {
            chooseData = item;
            mList.add(item);
          }

          scrollToCurentItem();
          refreshmlist();
          setGoodsNumber();

        });
    customDialog.show();
  }

  /**
   * 订单提交
   */
  private void orderSubmit() {
    // Builds cartParam: coupesId only while the coupon applies; the member id, or -1 for
    // non-members; and two maps keyed by goods id. When both a coupon owner and userInfos exist,
    // userInfos wins. cartGoods carries the price that matches isVip, cartVipGoods the member
    // price, and both carry the paid quantity after gifts.
    HashMap<String, Object> params = new HashMap<>();
    HashMap<String, Object> item = new HashMap<>();

    if (couponInfosV1 != null && isUseCoupon) {
      item.put("coupesId", couponInfosV1.getCouponId().toString());
    }
    if (isVip) {
      if (couponInfosV1 != null && couponInfosV1.getUser() != null) {
        item.put("userId", couponInfosV1.getUser().getId());
        userName = couponInfosV1.getUser().getNickname();
      }
      if (userInfos != null) {
        item.put("userId", userInfos.getId());
        userName = userInfos.getNickname();
      }
    } else {
      item.put("userId", -1);
    }
    HashMap<String, CartInfo> childItem = new HashMap<>();

    HashMap<String, CartInfo> vipChildItem = new HashMap<>();

    for (GoodsEntity.DataBean dataBean : mList) {
      CartInfo cartInfo = new CartInfo();
      CartInfo vipCartInfo = new CartInfo();
      if (dataBean.getGift_num() == null || dataBean.getGift_num() == 0) {
        cartInfo.setNum(Integer.valueOf(dataBean.getShopNum()));
        vipCartInfo.setNum(Integer.valueOf(dataBean.getShopNum()));
      } else {
        cartInfo.setNum(calc(Integer.parseInt(dataBean.getShopNum()), dataBean.getGift_num()));
        vipCartInfo.setNum(calc(Integer.parseInt(dataBean.getShopNum()), dataBean.getGift_num()));
      }
      if (isVip) {
        cartInfo.setPrice(dataBean.getRetail_price());
      } else {
        cartInfo.setPrice(dataBean.getUnit_price());
      }
      vipCartInfo.setPrice(dataBean.getRetail_price());
      // The add paths merge lines by id, so each id is one map entry; two lines with the same id
      // would leave only the last.
      childItem.put(dataBean.getId().toString(), cartInfo);
      vipChildItem.put(dataBean.getId().toString(), vipCartInfo);
    }
    item.put("cartGoods", childItem);
    item.put("cartVipGoods", vipChildItem);
    params.put("cartParam", item);
    LogUtils.d("===============请求参数: " + GsonUtils.toJson(params));

    EasyHttp.post(this).api(ServerApi.ORDER_SUBMIT).body(new JsonBody(GsonUtils.toJson(params)))
        .request(new HttpCallback<BaseResponse<SubmitEntity>>(CashierActivity.this) {
          @Override
          public void onSucceed(BaseResponse<SubmitEntity> result) {
            super.onSucceed(result);
            // The new order id goes straight to cashPay, which records the order as paid in cash.
            cashPay(result.getData().getOrderInfo().getId());
          }
        });
  }

  private void cashPay(String orderId) {
    HashMap<String, String> params = new HashMap<>();
    params.put("orderId", orderId);
    // On success the cart is cleared, the door opens in self-service mode, and the order prints
    // when the SP_SW_CHECK preference (default true) allows it.
    EasyHttp.post(this).api(ServerApi.PAY_WXCASHPAY).body(new JsonBody(GsonUtils.toJson(params)))
        .request(new HttpCallback<BaseResponse<Object>>(CashierActivity.this) {
          @Override
          public void onSucceed(BaseResponse<Object> result) {
            super.onSucceed(result);
            List<GoodsEntity.DataBean> currentList = new ArrayList<>();
            currentList.addAll(mList);
            clearData();
            if (isSelfService) {// 自助模式，开闸机门
              openDoor();
            }
            boolean check = SPUtils.getInstance().getBoolean("SP_SW_CHECK", true);
            if (usbPrinter != null && check){
              usbPrinter.printOrder(CashierActivity.this, orderId+"");
            }
            starAutoTTS("支付成功", "cashPay");
          }
        });
  }

  /**
   * 开门，购物车未结算时提示先支付
   */
  private void btnOpenTheDoor() {
    LogUtils.d("=====当前：" + mList.size() + "f:" + chooseData);
    // An unpaid cart blocks the door: the progress dialog shows the message for 5 seconds while
    // speech asks for payment.
    if (mList != null && mList.size() > 0) {
      showProgressDialog("你还未支付");
      starAutoTTS("你尚未支付，请用扫码枪扫你的付款码来完成支付。", "ff");
    } else {
      openDoor();
    }
  }

  /**
   * 备货登记；自提订单则进行核销。
   */
  private void sendReadyGoods(String orderId) {
    HashMap<String, String> params = new HashMap<>();
    params.put("id", orderId);

    // Errno 103 marks a pickup order and offers verification, where button "1" calls
    // receivedGoods. Other replies show the server message, replaced by a delivery question when
    // it reports stocking done. In that dialog "0" sends the delivery notice and "1" marks the
    // order shipped.
    EasyHttp.post(this).api(ServerApi.SEND_READY_GOODS).body(new JsonBody(params))
        .request(new HttpCallback<BaseResponse<String>>(this) {
          @Override
          public void onSucceed(BaseResponse<String> result) {
            super.onSucceed(result);
            String msg = result.getErrmsg();
            if (result.getErrno() == 103) {
              // 自提核销
              new TipsDialog(CashierActivity.this)
                  .setTitle("自提核销")
                  .setMessage("是否确定核销订单。")
                  .setRightButton("核销")
                  .setOnItemClickListener(number -> {

                    switch (number) {
                      case "0":
                        break;
                      case "1":
                        receivedGoods(orderId);
                        break;
                    }
                  })
                  .show();
            } else {

              if (result.getErrmsg().contains("完成备货")) {
                msg = "是否店员自行配送";
              }

              new TipsDialog(CashierActivity.this)
                  .setTitle("完成分拣登记")
                  .setMessage(msg)
                  .setOnItemClickListener(number -> {
                    switch (number) {
                      case "0":
                        sendMessage(orderId);
                        break;
                      case "1":
                        sendOutGoods(orderId);
                        break;
                    }
                  })
                  .show();
            }
          }
        });
  }

  /**
   * 完成发货
   */
  private void sendOutGoods(String orderId) {
    HashMap<String, String> params = new HashMap<>();
    params.put("id", orderId);

    EasyHttp.post(this).api(ServerApi.SEND_OUT_GOODS).body(new JsonBody(params))
        .request(new HttpCallback<BaseResponse<String>>(this) {
          @Override
          public void onSucceed(BaseResponse<String> result) {
            super.onSucceed(result);
            ToastUtils.showShort(result.getErrmsg());
          }
        });
  }
  /**
   * 商品核销。派对商品领取使用。
   */
  private void sendPartyScan(String paySn) {
    HashMap<String, String> params = new HashMap<>();
    params.put("paySn", paySn);
    // Sends the scanned TG code and speaks the server's message.
    EasyHttp.post(this).api(ServerApi.PARTY_SCAN).body(new JsonBody(params))
            .request(new HttpCallback<BaseResponse<String>>(this) {

              @Override
              public void onSucceed(BaseResponse<String> result) {
                super.onSucceed(result);
                starAutoTTS(result.getErrmsg(),"-0000f");
              }
            });
  }
  /**
   * 客户收取商品。
   */
  private void receivedGoods(String orderId) {
    HashMap<String, String> params = new HashMap<>();
    params.put("id", orderId);

    EasyHttp.post(this).api(ServerApi.RECEIVED_GOODS).body(new JsonBody(params))
        .request(new HttpCallback<BaseResponse<String>>(this) {
          @Override
          public void onSucceed(BaseResponse<String> result) {
            super.onSucceed(result);
            ToastUtils.showShort(result.getErrmsg());
          }
        });
  }


  /**
   * 发送配送通知。非自提的商品，自行配送时使用。
   */
  private void sendMessage(String orderId) {
    HashMap<String, String> params = new HashMap<>();
    params.put("id", orderId);

    EasyHttp.post(this).api(ServerApi.SEND_MESSAGE).body(new JsonBody(params))
        .request(new HttpCallback<BaseResponse<String>>(this) {
          @Override
          public void onSucceed(BaseResponse<String> result) {
            super.onSucceed(result);
            // A data value of "0" shows a notice that staff deliver and marks the order shipped;
            // other values do nothing further.
            if ("0".equals(result.getData())) {
              new TipsDialog(CashierActivity.this)
                  .setOnItemClickListener(number -> {

                  })
                  .setTitle("提醒")
                  .setMessage("无配送小哥，店员自行配送。")
                  .show();
              sendOutGoods(orderId);
            }
          }
        });
  }

  /**
   * 微信扫码支付
   *
   * @param authCode 动态ID
   */
  private void wxPayByScan(final String authCode) {
    // Builds the same cartParam as orderSubmit and adds the scanned code, the cash received, the
    // device id and the shop id, then sends it all as one payment request.
    HashMap<String, Object> params = new HashMap<>();
                HashMap<String, Object> item = new HashMap<>();
                if (couponInfosV1 != null && isUseCoupon) {
                  item.put("coupesId", couponInfosV1.getCouponId().toString());
                }
                if (isVip) {
                if (couponInfosV1 != null&&couponInfosV1.getUser() != null) {
                  item.put("userId", couponInfosV1.getUser().getId());
                  userName = couponInfosV1.getUser().getNickname();
                              }
                if (userInfos != null) {
                  item.put("userId", userInfos.getId());
                  userName = userInfos.getNickname();
                              }
                  } else {
                  item.put("userId", -1);
                              }
                HashMap<String, CartInfo> childItem = new HashMap<>();

                HashMap<String, CartInfo> vipChildItem = new HashMap<>();

                for (GoodsEntity.DataBean dataBean : mList) {
                  CartInfo cartInfo = new CartInfo();
                  CartInfo vipCartInfo = new CartInfo();
                  if (dataBean.getGift_num() == null || dataBean.getGift_num() == 0) {
                  cartInfo.setNum(Integer.valueOf(dataBean.getShopNum()));
                  vipCartInfo.setNum(Integer.valueOf(dataBean.getShopNum()));
                              } else {
                  cartInfo.setNum(calc(Integer.parseInt(dataBean.getShopNum()), dataBean.getGift_num()));
                  vipCartInfo.setNum(calc(Integer.parseInt(dataBean.getShopNum()), dataBean.getGift_num()));
                              }
                if (isVip) {
                  cartInfo.setPrice(dataBean.getRetail_price());
                              } else {
                          cartInfo.setPrice(dataBean.getUnit_price());
                              }
                  vipCartInfo.setPrice(dataBean.getRetail_price());
                  childItem.put(dataBean.getId().toString(), cartInfo);
                  vipChildItem.put(dataBean.getId().toString(), vipCartInfo);
                              }
                item.put("authCode", authCode);
                item.put("cash", String.valueOf(cashReceived));
                item.put("cartGoods", childItem);
                // Asks AppUtil again when the id read at construction is empty.
                item.put("deviceNo", TextUtils.isEmpty(deviceId) ? AppUtil.getDeviceId(this) : deviceId);
                item.put("cartVipGoods", vipChildItem);
                item.put("merId", BKBApplication.getShopId());
                params.put("cartParam", item);
                LogUtils.i("===============>" + GsonUtils.toJson(params));
                // Set before sending and restored in both onSucceed and onFail, so scanResult
                // accepts the next payment scan once a reply arrives.
                payIsDone = false;
                EasyHttp.post(this).api(ServerApi.PAY_WX_MICROPAY_V1).body(new JsonBody(GsonUtils.toJson(params)))
                .request(new HttpCallback<BaseResponse<String>>(CashierActivity.this) {
                @Override
                public void onSucceed(BaseResponse<String> result) {
                  super.onSucceed(result);
                  payIsDone = true;
                  LogUtils.i("===============>" + result.getErrmsg());
                  try {
                    // Only errno 200 counts as paid: the cart is cleared, the door opened, and the
                    // order printed using the id returned in data.
                    if (result.getErrno() == 200) {
                      clearData();
                      openDoor();// 开闸机门
                      boolean check = SPUtils.getInstance().getBoolean("SP_SW_CHECK", true);
                      if (usbPrinter != null && check) {
                        usbPrinter.printOrder(CashierActivity.this, result.getData());
                      } else {
                      starAutoTTS("打印机未连接", "connectFail");
                      }
                      starAutoTTS(result.getErrmsg(), "paySuccess");
                  } else {
                        starAutoTTS("支付失败！" + result.getErrmsg(), "payfial");
                            }
                      } catch (Exception e) {
                LogUtils.e("======================>" + e.getMessage());
                  }
              }

              @Override
              public void onFail(Exception e) {
                payIsDone = true;
                // Only HttpException messages are spoken; other failures just release the payment
                // lock.
                if (e instanceof HttpException) {
                  starAutoTTS(e.getMessage(), "payError");
                }
              }
            });
  }

  private void initTTS() {
    // Engine setup finishes asynchronously. Pitch, rate and language are set in the callback, and
    // a toast reports when Chinese voice data is missing or unsupported.
    textToSpeech = new TextToSpeech(this, status -> {
      if (status == TextToSpeech.SUCCESS) {
        textToSpeech.setPitch(1.0f);//方法用来控制音调
        textToSpeech.setSpeechRate(1.0f);//用来控制语速

        int result = textToSpeech.setLanguage(Locale.CHINA);
        if (result == TextToSpeech.LANG_MISSING_DATA
            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
          Toast.makeText(CashierActivity.this, "不支持朗读播报功能", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  private String userName = "";

  private volatile Thread progressTimer;

  /**
   * Consumes the first back press while the progress dialog is shown; repeated presses fall
   * through to the dialog, which is also not cancelable.
   */
  DialogInterface.OnKeyListener keyListener = (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK &&
      event.getRepeatCount() == 0;

  @Override
  public void showProgressDialog(CharSequence message) {
    // Each call starts its own 5-second timer thread. With calls at 0 s and 3 s, the first timer
    // wakes at 5 s and leaves the dialog, and the second dismisses it at 8 s. An interrupted timer
    // cancels the dialog at once.
    int time = 5000;
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(CashierActivity.this);
      progressDialog.setIndeterminate(true);
    }

    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setOnKeyListener(keyListener);
    progressDialog.setMessage(message);
    progressDialog.show();
    // Only the latest call's timer closes the dialog.
    progressTimer = new Thread() {
      public void run() {
        try {
          sleep(time);
        } catch (Exception e) {
          progressDialog.cancel();
        }
        if (progressTimer == this) {
          dismissProgressDialog();
        }
      }
    };
    progressTimer.start();
  }

  @Override
  public void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  private void loadOrderList() {
    // Asks for page 1 of this shop's status-0 orders. Success and failure both lead to
    // printOrderList, which schedules the next autoRun, so polling continues after a failed
    // request; a null list is treated as empty.
    OrderListInEntity in = new OrderListInEntity();
    in.setMerId(Integer.valueOf(BKBApplication.getShopId()));
    in.setStatus(0);
    in.setPageNo(1);
    EasyHttp.post(this).api(ServerApi.TODO_ORDER).body(new JsonBody(GsonUtils.toJson(in)))
        .request(new HttpCallback<BaseResponse<List<OrderOutEntity>>>(CashierActivity.this) {
          @Override
          public void onSucceed(BaseResponse<List<OrderOutEntity>> result) {
            super.onSucceed(result);
            if (result.getData() == null) {
              result.setData(new ArrayList<>());
            }
            refresh(result.getData());
          }

          @Override
          public void onFail(Exception e) {
            super.onFail(e);
            refresh(new ArrayList<>());
          }
        });
  }

  private void refresh(List<OrderOutEntity> orderList) {
    printOrderList(orderList);
  }

  private int nonePrintNum = 0;

  private void printOrderList(List<OrderOutEntity> orderList) {
    // A non-empty result replaces the pending list and is announced; an empty result keeps the
    // previous list. Either way the next poll is scheduled 8 seconds out.
    if (orderList.size() > 0) {
      mTodoOrderList.clear();
      mTodoOrderList.addAll(orderList);
      starAutoTTS("您有的新的线上订单", "newOrder");
      tvTodoOrder.setText("待处理:" + mTodoOrderList.size());
    }
    if (autoPrint == null) {
      autoPrint = new Handler();
    }
    autoPrint.postDelayed(autoRun, 8000);
  }

  private Handler autoPrint = new Handler();
  private final Runnable autoRun = () -> {
    // While a batch is still printing, this counts a waiting round and checks again in 8 seconds.
    // Once nonePrintNum passes 30, after 31 waiting rounds or about 248 seconds, the flag is
    // forced true so the next run polls again; polling resets the count.
    if (isTodoOrderPrintDone) {
      // 上一批已打印完，继续拉取待处理订单
      loadOrderList();
      nonePrintNum = 0;
    } else {
      nonePrintNum++;
      autoPrint.postDelayed(this.autoRun, 8000);
    }
    if (nonePrintNum > 30) {
      isTodoOrderPrintDone = true;
    }
  };

  private void loadOrderDetail(int orderId) {

    // Prints two copies of the order, then asks the server to change its status. With no printer
    // nothing is updated, so the batch waits for autoRun's fallback.
    OrderDetailInEntity in = new OrderDetailInEntity();
    in.setOrderId(orderId);

    if (usbPrinter != null) {
      usbPrinter.printOrder(CashierActivity.this, orderId + "");
      usbPrinter.printOrder(CashierActivity.this, orderId + "");
      OrderChangeInEntity changeIn = new OrderChangeInEntity();
      changeIn.setOrderId(orderId);
      changeOrderStatus(changeIn);
    }

  }

  private void reloadTodoOrderList(int orderId) {
    // A batch counts as finished when the order whose status changed is the last one in the list;
    // only then is printing marked done and the list emptied.
    if (mTodoOrderList.isEmpty()) {
      return;
    }
    int lastIndex = mTodoOrderList.size() - 1;
    if (mTodoOrderList.get(lastIndex).getOrder_id().equals(orderId)) {
      isTodoOrderPrintDone = true;
      mTodoOrderList.clear();
    }
  }

  private void changeOrderStatus(OrderChangeInEntity orderChangeInEntity) {
    // After a successful status change it checks whether the batch is done; the catch repeats that
    // check once.
    EasyHttp.post(this).api(ServerApi.CHANGE_ORDER)
        .body(new JsonBody(GsonUtils.toJson(orderChangeInEntity)))
        .request(new HttpCallback<BaseResponse<Object>>(CashierActivity.this) {
          @Override
          public void onSucceed(BaseResponse<Object> result) {
            super.onSucceed(result);
            try {
              reloadTodoOrderList(orderChangeInEntity.getOrderId());
            } catch (Exception e) {
              e.printStackTrace();
              reloadTodoOrderList(orderChangeInEntity.getOrderId());
            }

          }
        });
  }

  private double getTwoDecimal(double num) {
    // Rounds by formatting with "0.00" and parsing the text back: 1/3 becomes 0.33 and 0.9 stays
    // 0.9.
    DecimalFormat dFormat = new DecimalFormat("0.00");
    String formatted = dFormat.format(num);
    return Double.valueOf(formatted);
  }

  public SerialPort getSerialPort() throws Throwable {
    // Opens the port lazily at the path saved as sp_port_address (default /dev/ttyS3), at 9600
    // baud with flags 0; later calls return the same port until closeSerialPort.
    if (mSerialPort == null) {
      String path = SPUtils.getInstance().getString("sp_port_address", "/dev/ttyS3");
      LogUtils.d("============当前串口地址: " + path);
      mSerialPort = new SerialPort(new File(path), 9600, 0);
    }
    return mSerialPort;
  }

  public void closeSerialPort() {
    if (mSerialPort != null) {
      mSerialPort.close();
      mSerialPort = null;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void searchGoodsEvent(SearchGoodsEvent event) {
    // Forwards search keys to the scale dialog; the classifier posts these events too, so its keys
    // reach the dialog here as well as through its direct call.
    LogUtils.i("====找到key:" + event.getKey());
    scaleSearchDialog.setSearchKeys(event.getKey());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void pushMessageEvent(PushMessageEvent event) {
    // Handles server pushes by type. A customer push looks up the member by mobile. A coupon push
    // with data builds "COUPON&data&seconds", which queryUserByCoupon treats like a scanned
    // coupon; without data it asks the customer to continue on the phone. A Bluetooth push looks
    // up the member with a self-service guide in the greeting, and a new-order push is announced
    // and polled at once. Exceptions go to the log file with the event as JSON.
    try {
      String type = event.getType();
      LogUtils.d("====收银界面收到推送消息" + type + "|" + event.getData());
      if (type.equals(PUSH_TYPE_CUSTOMER)) {// 下发新客户
        LogUtils.d("=======有新的客户下发。");
        if (event.getData() != null && !"".equals(event.getData())) {
          queryUser(null, event.getData(), "");
        }
      } else if (type.equals(PUSH_TYPE_COUPON)) {// 新的优惠券，请在手机上完成认证
        LogUtils.d("=======有新的优惠券下发。");
        if ("".equals(event.getData())) {
          starAutoTTS("请在手机上继续完成认证！", "speak1_" + event.getType());
        } else {
          String key = "COUPON&" + event.getData() + "&" + (System.currentTimeMillis() / 1000);
          queryUserByCoupon(key);
        }

      } else if (type.equals(PUSH_TYPE_BLUETOOTH)) {// 蓝牙下发
        String mess = event.getMess();
        mess = mess + " 自助指引，使用桌面上的扫码枪扫一下商品的条形码，完成商品扫码后打开微信或者支付宝的付款码，同样用扫码枪或者支付盒子扫一扫完成付款。";
        if (!TextUtils.isEmpty(event.getData())) {
          queryUser(null, event.getData(), mess);
        }

      } else if (type.equals(PUSH_TYPE_NEWORDER)) {// 新线上订单
        LogUtils.d("=======有新的网络订单。");
        starAutoTTS(event.getMess(), "speak1_" + event.getType());
        loadOrderList();
      }
    } catch (Exception e) {
      com.blankj.utilcode.util.LogUtils.file("消息推送异常崩溃: " + e.getMessage()
              + "\n事件数据: " + GsonUtils.toJson(event));
    }
  }

  private void openDoor() {
    // Does nothing outside self-service mode. On a worker thread it reads the saved door
    // configuration and opens two GATT connections to the configured address, each with its own
    // GattCallback key. The first key is built from "A707", the password and the time; the second
    // is a fixed command.
    if (isSelfService) {
      new Thread() {
        @Override
        public void run() {
          LogUtils.d("=======有新的开门指令。");

          // 开始发送开门指令
          BlueOpenDoorSet openDoorSet = new BlueOpenDoorSet();
          String strOpen = BKBApplication.get(BluetoothActivity.BLUETOOTH_OPEN_DOOR_CONFIG);
          openDoorSet.toObject(strOpen);
          try {
            LogUtils.d("=====连接地址" + openDoorSet.getAddress());
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(openDoorSet.getAddress());

            String key = "A707" + openDoorSet.getPasswd() + openDoorSet.getTime();
            device.connectGatt(CashierActivity.this, false, new GattCallback(null, key));

            // 再用固定指令发送一次开门
            key = "A70701020304050603";
            device.connectGatt(CashierActivity.this, false, new GattCallback(null, key));
          } catch (Exception e) {
            BKBApplication.showToast("操作失败。" + e.getMessage() + ",地址：" + openDoorSet.getAddress());
            LogUtils.e("======连接失败" + e.getMessage());
          }
        }
      }.start();
    }
  }

  private static int calc(int buyNum, int giftNum) {
    // Returns the fewest paid units i with i + i / giftNum at least buyNum, so one unit is free
    // for every giftNum paid. For buyNum 5 and giftNum 2, i = 3 gives 3 + 1 = 4 and i = 4 gives 4
    // + 2 = 6, so 4 are paid. Callers reach it only when gift_num is non-zero.
    int result = buyNum;
    for (int i = 0; i <= buyNum; i++) {
      result = i;
      if (i >= giftNum) {
        int freeNum = i / giftNum;
        if (i + freeNum >= buyNum) {
          break;
        }
      }
    }
    System.out.printf("购买%s件，需要付款的件数为:%s \n", buyNum, result);
    return result;
  }

  /**
   * Counts update events; once it passes 1000 it wraps to 0, which lets the dialog show again on
   * the next event.
   */
  private int updateEventCount = 0;

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void checkUpdateEvent(CheckUpdateEvent event) {
    LogUtils.d("=======NEW VERSION update..." + event.getResult());
    // Acts only when the storage and phone-state permissions are granted. A new dialog is built
    // unless one is already showing. It is shown only when the count is 0; every other event
    // instead toasts and writes the count into tvToDoInfo.
    if (XXPermissions.isGranted(this, "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")) {
      if (appUpdateDialog == null || !appUpdateDialog.isShowing()) {
        appUpdateDialog = new AppUpdateDialog(CashierActivity.this, event.getResult(), event.getInfo(), true);
      }
      if (!appUpdateDialog.isShowing() && updateEventCount == 0) {
        appUpdateDialog.show();
      } else {
        LogUtils.d("=======有新的版本，需要升级~~~！" + event.getResult());
        BKBApplication.showToast("有新的版本，需要升级~~~！" + event.getInfo());
        tvToDoInfo.setText("有新的版本，☞点我升级!->" + updateEventCount);

      }
      updateEventCount++;
      if (updateEventCount > 1000) {
        updateEventCount = 0;
      }

    }
  }

}
