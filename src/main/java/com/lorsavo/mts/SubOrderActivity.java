/*
 * Runs a stock-in order screen. Goods come in from a barcode scanner or a search dialog, build up
 * as lines in mList, and are posted together as one order to ServerApi.ORDER_SUB_SUBMIT. Key
 * events feed ScanGunKeyEventHelper, whose barcode callback queries GOODS_INFO and merges the
 * result by id, either directly or through a pick list when several goods match. Dialogs change
 * the count, price or presence of the selected line chooseData. After each change the total label
 * is recomputed and the list is saved as JSON under TEMP_SUB_GOODS, so initView can restore it;
 * speech announces selections and results.
 */
package com.lorsavo.mts;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.chanlaituan.mall.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.HttpCallback;
import com.hjq.http.request.PostRequest;
import com.lorsavo.adapter.CashierVInputAdapter;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.dialog.CommonSearchDialog;
import com.lorsavo.dialog.CustomDialog;
import com.lorsavo.dialog.PendingVipDialog;
import com.lorsavo.grid.ItemGridDecoration;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.CartInfo;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.util.ScanGunKeyEventHelper;
import com.lorsavo.util.StringUtil;
import com.king.zxing.util.LogUtils;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SubOrderActivity extends CustomActivity implements ScanGunKeyEventHelper.OnScanSuccessListener {

    private CashierVInputAdapter adapter;

    /**
     * Working order lines, shared by reference with the adapter, so every edit here must be
     * followed by a notifyDataSetChanged, normally through refreshmlist.
     */
    private final List<GoodsEntity.DataBean> mList = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView tvTotalMesg;
    private EditText etShopName;
    /**
     * The selected line, which is the same object held in mList (or just appended to it), so
     * setters on it change the list entry directly; it is null after clearing or removal.
     */
    private GoodsEntity.DataBean chooseData;

    private ScanGunKeyEventHelper mScanGunKeyEventHelper;
    private TextToSpeech textToSpeech = null;
    /**
     * Formats the total with exactly two decimals, so 19.5 shows as 19.50.
     */
    private DecimalFormat dFormat = new DecimalFormat("0.00");

    /**
     * Sent as userId in submit; it is replaced whenever a supplier is picked in CustomDialog.
     */
    private Integer supplierId = 2046;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_order);
        // The helper must exist before the first key event, because dispatchKeyEvent forwards
        // non-system keys to it unconditionally.
        mScanGunKeyEventHelper = new ScanGunKeyEventHelper();
        mScanGunKeyEventHelper.setOnBarCodeCatchListener(this);
        initView();
        initTTS();
    }

    public void initView() {
        recyclerView = findViewById(R.id.recyclerview);
        tvTotalMesg = findViewById(R.id.tv_total_price);
        etShopName = findViewById(R.id.et_shop_name);
        // Restores lines saved by refreshmlist, so an unfinished order survives leaving and
        // reopening the screen; a null or empty value starts with an empty list.
        String tempGoods = BKBApplication.get("TEMP_SUB_GOODS");
        if (tempGoods != null && tempGoods.length() > 0) {
            Type type = new TypeToken<List<GoodsEntity.DataBean>>() {}.getType();
            List<GoodsEntity.DataBean> tempList = new Gson().fromJson(tempGoods, type);
            mList.addAll(tempList);

            //计算总价格数量
            setGoodsNumber();
        }

        adapter = new CashierVInputAdapter(mList);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.addItemDecoration(new ItemGridDecoration(this, 1, R.color.color_blue));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            // Only one line may be marked chosen at a time, so every flag is cleared before the
            // tapped line is marked.
            for (GoodsEntity.DataBean bean : mList) {
                bean.setChoose(false);
            }
            mList.get(position).setChoose(true);
            chooseData = mList.get(position);
            LogUtils.d("=====当前商品"+chooseData.getName());
            speekGoodsName();
            showNumberDialog();
            adapter.notifyDataSetChanged();
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    private void initTTS() {
        // 参数Context,TextToSpeech.OnInitListener
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                textToSpeech.setPitch(1.0f);// 设置音调,值越大声音越尖
                textToSpeech.setSpeechRate(1.0f);// 设置语速
                int result = textToSpeech.setLanguage(Locale.CHINA);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(this, "不支持朗读播报功能", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Resets the list, the selection and the saved cache together; callers follow it with
     * setGoodsNumber so the label drops to zero lines.
     */
    public void clearData(){
        mList.clear();
        chooseData = null;
        BKBApplication.remove("TEMP_SUB_GOODS");
        adapter.notifyDataSetChanged();
    }

    /**
     * Single click handler for the screen's buttons, dispatched on the view id; clearing asks for
     * confirmation first and acts only in operateSuccess.
     */
    public void clickSubEvent(View view) {
        if (view.getId() == R.id.tv_search_goods) {
            btnShowSearchGoodsDialog();
        } else if (view.getId() == R.id.tv_submit_order) {
            submit();
        } else if(view.getId()== R.id.btn_search) {
            btnOpenCustomDialog();
        }else if(view.getId()==R.id.tv_modify_goods) {
            btnChangePriceDialog();
        }else if(view.getId()==R.id.tv_clear_goods) {
            showOneDialog("是否清空入库的商品?", "确认", new SuperAutoHumenInterface() {
                @Override
                public void operateSuccess(Integer code, String msg) {
                    clearData();
                    setGoodsNumber();
                }

                @Override
                public void operateError(Integer code, String msg) {

                }
            });
        }
    }

    /*
     *   弹出选择商户列表
     * */
    public void btnOpenCustomDialog() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setOnItemClickListener(item -> {
            etShopName.setText(item.getSupplier_name());
            // The chosen supplier's id replaces the default and is what submit sends as userId.
            supplierId = item.getId();
            etShopName.clearFocus();
        });
        customDialog.show();
        // The dialog is shown first and then loaded with the current text in the shop name field
        // as its search filter.
        customDialog.initData(etShopName.getText().toString());
    }

    private void btnChangePriceDialog() {
        // Price changes apply to the selected line, so without a selection the user is told by
        // toast and speech and no dialog opens.
        if(chooseData==null){
            BKBApplication.showToast("先选择修改项。");
            starAutoTTS("请选择左边修改项！","fff");
            return;
        }
        PendingVipDialog pendingVipDialog = new PendingVipDialog(SubOrderActivity.this, "修改入库价", chooseData.getExtra_price()+"", chooseData.getName());
        pendingVipDialog.setOnItemClickListener(input -> {
            // The dialog can return the "remove" sentinel or empty text; neither changes the price
            // here.
            if ("remove".equals(input) || input.isEmpty()) return;
            LogUtils.d("=====修改后的值"+input);
            starAutoTTS("入库价修改为"+input+"元","ddsf");
            double newPrice = Double.valueOf(input);
            chooseData.setExtra_price(newPrice) ;
            // The total is recomputed before saving, so the label and the cached JSON both reflect
            // the new extra_price.
            setGoodsNumber();
            refreshmlist();
        }).setShowType(PendingVipDialog.COUPON);
        pendingVipDialog.show();
    }

    /**
     * Builds {"cartParam":{"userId","remark","orderType":1,"cartGoods":{"<id>":CartInfo}}}. Each
     * line sends the extra_price used in the on-screen total. The map is keyed by
     * id, so lines sharing an id would collapse into one.
     */
    public void submit() {
        Map<String, Object> item = new HashMap<String, Object>();

        Map<String, Object> params = new HashMap<String, Object>();

        HashMap<String,CartInfo> childItem = new HashMap<>();
        for (GoodsEntity.DataBean dataBean:mList){
            CartInfo cartInfo = new CartInfo();
            // The count is stored as text on the line and parsed here, so each line's shopNum must
            // hold an integer string.
            cartInfo.setNum(Integer.valueOf(dataBean.getShopNum()));
            cartInfo.setPrice(dataBean.getExtra_price());
            childItem.put(dataBean.getId()+"",cartInfo);
        }

        EditText remarkET = findViewById(R.id.et_remark);
        item.put("userId", supplierId);
        item.put("remark", remarkET.getText().toString());
        item.put("orderType", 1);
        item.put("cartGoods", childItem);
        params.put("cartParam", item);

        // 将 Json 数据设置到请求体中
      PostRequest request=  EasyHttp.post(this)  //拿到post请求对象
                .api(ServerApi.ORDER_SUB_SUBMIT)  //设置接口类
              .body(new JsonBody(GsonUtils.toJson(params)));
      request .request(new HttpCallback<BaseResponse>(this) {
            @Override
            public void onSucceed(BaseResponse result) {
                super.onSucceed(result);
                // Only errno 200 clears the order; any other code keeps the lines and shows
                // nothing.
                if (result.getErrno() == 200) {
                    BKBApplication.showToast("提交成功，需要管理员过程才能入账");
                    starAutoTTS("入库单提交成功，待管理员审核。",System.currentTimeMillis()+"");
                    clearData();
                    setGoodsNumber();
                }
            }
            @Override
            public void onFail(Exception e) {
                BKBApplication.showToast(e.getMessage());
            }
        });
    }

    private void showNumberDialog() {
        PendingVipDialog pendingVipDialog = new PendingVipDialog(SubOrderActivity.this, "修改数量:", chooseData.getShopNum(), chooseData.getName());
        // StringUtils.isNumeric accepts digits only, so "5" sets the count, while "-1" or "2.5"
        // fall through to the else branch and leave it unchanged.
        pendingVipDialog.setOnItemClickListener(input -> {
            if(!input.isEmpty() && StringUtils.isNumeric(input)){
                starAutoTTS("当前数量" + input,"ddsf");
                chooseData.setShopNum(input);
            }else{
                LogUtils.d("====="+input);

                // The "remove" sentinel deletes the selected line by object identity and clears
                // the selection; any other non-numeric input changes nothing.
                if(input.equals("remove")){
                    starAutoTTS("删除商品" + chooseData.getName(),"");
                    mList.remove(chooseData);
                    chooseData = null;
                    refreshmlist();
                }
            }
            // Runs for every outcome, so the cache and the total are refreshed even when the input
            // was rejected.
            refreshmlist();
            setGoodsNumber();
        }).setShowType(PendingVipDialog.COUPON);
        pendingVipDialog.show();
    }

    /*
    弹出自定义商品选择框
     */
    private void btnShowSearchGoodsDialog() {
        CommonSearchDialog dialog = new CommonSearchDialog( "1",this).setOnItemClickListener(data -> {
            boolean hasGoods = false;
            for (GoodsEntity.DataBean item : mList) {
                item.setChoose(false);
                // A matching id adds the dialog's count to the existing line, for example 3
                // already listed plus 2 picked gives 5. If either count is not numeric the match
                // is not merged, and the picked item is appended as a separate line.
                if (data.getId().equals(item.getId())) {
                    if(StringUtil.isNumber(data.getShopNum())&&StringUtil.isNumber(item.getShopNum())){
                        int num = Integer.parseInt(item.getShopNum());
                        int dataNum = Integer.parseInt(data.getShopNum());
                        item.setShopNum(String.valueOf(num + dataNum));
                        item.setChoose(true);
                        chooseData = item;
                        hasGoods = true;
                    }
                }
            }

            // Goods not yet listed are appended with the count the dialog supplied and become the
            // selection.
            if (!hasGoods) {
                data.setChoose(true);
                chooseData = data;
                mList.add(data);
            }
            setGoodsNumber();
            speekGoodsName();
            scrollToCurentItem();
            refreshmlist();
        });
        dialog.show();
    }

    /**
     * Persists before notifying, so the cache restored by initView always matches what is
     * displayed.
     */
    private void refreshmlist() {
        String json = new Gson().toJson(mList);
        BKBApplication.save("TEMP_SUB_GOODS", json);
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (textToSpeech != null) {
            // Stopping cuts off any speech still playing when the screen leaves view, while the
            // engine stays usable if the screen returns.
            textToSpeech.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (textToSpeech != null) {
            // shutdown releases the speech engine; textToSpeech must not be used after this.
            textToSpeech.shutdown();
        }
    }


    /*
    播报当前选中商品
     */
    private void speekGoodsName() {

        // When retail price exceeds unit price, only the warning is spoken and the name is
        // skipped. Otherwise count, unit and name are joined with no separators, such as "2" plus
        // "箱" plus the name.
        if (chooseData.getRetail_price() > chooseData.getUnit_price()) {
            starAutoTTS("警告，当前商品会员价高于零售价！",""+chooseData.getId());
            return;
        }
        starAutoTTS(chooseData.getShopNum() + chooseData.getGoods_unit() + chooseData.getName(), "");

    }

    /*
    设置商品数量价格
     */
    private void setGoodsNumber() {
        // The label counts lines, not units: two lines of 3 at 2.5 and 10 at 1.2 give 7.5 + 12 =
        // 19.5, shown as 共计2件，合计19.50元.
        int lineCount = mList.size();
        double price = 0;
        for (GoodsEntity.DataBean item : mList) {
            // Each shopNum is parsed as a long, so a non-numeric count makes the whole total
            // throw.
            price += item.getExtra_price() * Long.parseLong(item.getShopNum());
        }

        tvTotalMesg.setText("共计" + lineCount + "件，合计" + dFormat.format(price) + "元");
    }

    //滑动到当前元素
    private void scrollToCurentItem() {
        // Falls back to position 0 if the selected id is not found; chooseData must be non-null
        // when this is called.
        int position = 0;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getId().intValue() == chooseData.getId().intValue()) {
                position = i;
                break;
            }
        }
        LogUtils.d(" ====定位到：" + position);

        recyclerView.scrollToPosition(position);

    }


    private void starAutoTTS(String text, String id) {
        LogUtils.d("====> speak:" + text);
        // QUEUE_FLUSH drops whatever is still being spoken, so each new announcement replaces the
        // previous one.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
    }

    private void showGoodsDialog(List<GoodsEntity.DataBean> list) {
        // Every pick from the result list counts as one unit: an existing line with the same id
        // goes up by one, otherwise the picked item joins with count "1". Unlike the single-result
        // path, nothing is spoken here.
        CommonSearchDialog customDialog = new CommonSearchDialog(this).setDatas(list).setOnItemClickListener(data -> {
            data.setChoose(true);
            data.setShopNum("1");
            boolean hasGoods = false;
            for (GoodsEntity.DataBean item : mList) {
                item.setChoose(false);
                if (item.getId().equals( data.getId())) {
                    hasGoods = true;
                    int num = Integer.parseInt(item.getShopNum());
                    item.setShopNum(String.valueOf(num + 1));
                    item.setChoose(true);
                    chooseData = item;
                }
            }

            if (!hasGoods) {
                chooseData = data;
                mList.add(data);
            }
            scrollToCurentItem();
            refreshmlist();
            setGoodsNumber();
        });
        customDialog.show();
    }

    /*
    根据查询结果条数加入商品列表
     */
    private void checkSearchGoodsNumber(List<GoodsEntity.DataBean> list) {
        LogUtils.d("====>list.size():"+list.size());
        // Several matches need the user to choose, so they go to a pick list. Otherwise
        // list.get(0) is taken, which relies on searchGoods calling this only with a non-empty
        // list.
        if (list.size() > 1) {
            showGoodsDialog(list); //多条信息，显示列表
        } else { //只有一条数据，播放声音表单插入列表
            GoodsEntity.DataBean data = list.get(0);
            data.setShopNum("1");
            boolean hasGoods = false;
            for (GoodsEntity.DataBean item : mList) {
                item.setChoose(false);
                if (item.getId().equals( data.getId())) {
                    hasGoods = true;
                    // A repeat scan of a listed barcode increments that line by one, so scanning
                    // the same item three times leaves one line with count 3.
                    int num = Integer.parseInt(item.getShopNum());
                    item.setShopNum(String.valueOf(num + 1));
                    item.setChoose(true);
                    chooseData = item;
                    LogUtils.d("===="+chooseData.getName());
                }
            }

            if (!hasGoods) {
                // This is the same object as data, already given count "1" above.
                chooseData = list.get(0);
                mList.add(chooseData);
            }
            setGoodsNumber();
            speekGoodsName();
            scrollToCurentItem();
            refreshmlist();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        //过滤不需要的按键
        if (keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_HOME ||
                keyCode == KeyEvent.KEYCODE_SEARCH ||
                keyCode == KeyEvent.KEYCODE_POWER ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||

                keyCode == KeyEvent.KEYCODE_DEL
        ) {
            //系统按键交给系统处理，其余按键交给扫码枪解析
            return super.dispatchKeyEvent(event);
        } else {
            mScanGunKeyEventHelper.analysisKeyEvent(event);
        }

        return true;
    }

    private void searchGoods(String goodsSn, int type, double price) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", goodsSn);
        EasyHttp.post(this)
                .api(ServerApi.GOODS_INFO)
                .body(new JsonBody(GsonUtils.toJson(params)))
                .request(new HttpCallback<GoodsEntity>(this) {
                    @Override
                    public void onSucceed(GoodsEntity result) {
                        super.onSucceed(result);
                        List<GoodsEntity.DataBean> list = result.getData();
                        // An empty result only shows a toast, while a failed request is announced
                        // by speech instead.
                        if (list.isEmpty() || list.size() == 0) {//查询为空
                            BKBApplication.showToast("未找到商品：" + goodsSn);
                        } else { //type相关业务.
                            // Only type 1 adds results to the order; onScanSuccess always passes
                            // 1.
                            if (type == 1) {
                                checkSearchGoodsNumber(list);
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        starAutoTTS("暂未找到商品","notFoundGoods");

                    }
                });
    }

    @Override
    public void onScanSuccess(String barcode) {
        LogUtils.i("===扫码到当前条码");
        // Null or empty barcodes are dropped before any toast or network query.
        if (StringUtil.isNullOrEmpty(barcode)) return;
        BKBApplication.showToast("" + barcode);
        searchGoods(barcode, 1, 0);
    }
}
