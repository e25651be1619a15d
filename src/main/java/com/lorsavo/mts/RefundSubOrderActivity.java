/*
 * Builds a refund order on a cashier screen from goods that come from a barcode scanner or a
 * search dialog, shown in a five-column grid and submitted to the server as a cart with order type
 * 3. Items are merged by id into one in-memory list. That list is stored as JSON under
 * "TEMP_REFUND_SUB_GOODS" through BKBApplication, so an unfinished order is restored in onCreate.
 * Most key events go to ScanGunKeyEventHelper, which calls onScanSuccess, then searchGoods, then
 * checkSearchGoodsNumber. The selected item in chooseData is what the price and quantity dialogs
 * edit in place, and each change is spoken aloud.
 */
package com.lorsavo.mts;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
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
import com.lorsavo.adapter.CashierVInputAdapter;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.dialog.CommonSearchDialog;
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

import org.apache.commons.lang.StringUtils;

public class RefundSubOrderActivity extends CustomActivity implements ScanGunKeyEventHelper.OnScanSuccessListener {

    /**
     * Single list shared by the grid adapter, the total line and the stored JSON; it is only
     * changed in place, never reassigned, so the adapter keeps pointing at the same data.
     */
    private final List<GoodsEntity.DataBean> mList = new ArrayList<>();
    private RecyclerView recyclerView;
    private CashierVInputAdapter adapter;
    private ScanGunKeyEventHelper mScanGunKeyEventHelper;
    private TextView tvTotalMesg;
    /**
     * Selected line, set to an element of mList by the click and search paths and cleared to null
     * on removal or clear; btnChangePriceDialog checks it for null, while speekGoodsName and
     * scrollToCurentItem read it directly.
     */
    private GoodsEntity.DataBean chooseData;
    private TextToSpeech textToSpeech = null;//TTS语音播报
    /**
     * Formats totals to two decimals, for example 12.5 becomes "12.50".
     */
    private DecimalFormat dFormat = new DecimalFormat("0.00");
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_sub_order);
        mScanGunKeyEventHelper = new ScanGunKeyEventHelper();
        mScanGunKeyEventHelper.setOnBarCodeCatchListener(this);
        initView();
        initTTS();
    }

    public void initView() {
        recyclerView = findViewById(R.id.recyclerview);
        tvTotalMesg = findViewById(R.id.tv_total_price);

        // Restores goods saved by refreshmlist during an earlier session; setGoodsNumber can run
        // before the adapter exists because it only touches tvTotalMesg, found just above.
        String tempGoods = BKBApplication.get("TEMP_REFUND_SUB_GOODS");
        if (tempGoods != null && tempGoods.length() > 0) {
            // The anonymous TypeToken keeps the generic element type, so Gson builds DataBean
            // objects rather than plain maps.
            Type listType = new TypeToken<List<GoodsEntity.DataBean>>() {
            }.getType();
            List<GoodsEntity.DataBean> tempList = new Gson().fromJson(tempGoods, listType);
            mList.addAll(tempList);
            setGoodsNumber();
        }
        adapter = new CashierVInputAdapter(mList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new ItemGridDecoration(this, 1, R.color.color_blue));
        recyclerView.setAdapter(adapter);
        // Clears every choose flag so only the clicked line is highlighted, then speaks it and
        // opens the quantity dialog for it.
        adapter.setOnItemClickListener((adapter, view, position) -> {
            for (GoodsEntity.DataBean bean : mList) {
                bean.setChoose(false);
            }
            mList.get(position).setChoose(true);
            chooseData = mList.get(position);
            LogUtils.d("=====当前商品" + chooseData.getName());
            speekGoodsName();
            showNumberDialog();
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefundSubOrderActivity.this.finish();
            }
        });
    }

    //   初始化TTS
    private void initTTS() {
        // Engine setup is asynchronous, so pitch, rate and language are applied only after the
        // init callback reports SUCCESS.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                textToSpeech.setPitch(1.0f);
                textToSpeech.setSpeechRate(1.0f);
                int result = textToSpeech.setLanguage(Locale.CHINA);
                // When Chinese voice data is missing or unsupported, a toast is shown but the
                // engine is kept and later speak calls still go to it.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(this, "不支持朗读播报功能", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    //清空全部商品数据
    public void clearData() {
        // Does not recompute the total line; both callers run setGoodsNumber right after this.
        mList.clear();
        chooseData = null;
        BKBApplication.remove("TEMP_REFUND_SUB_GOODS");
        adapter.notifyDataSetChanged();
    }

    public void clickSubEvent(View v) {
        if (v.getId() == R.id.tv_search_goods) {
            btnShowSearchGoodsDialog();
        } else if (v.getId() == R.id.tv_submit_order) {
            submit();
        } else if (v.getId() == R.id.tv_modify_goods) {
            btnChangePriceDialog();
        } else if (v.getId() == R.id.tv_clear_goods) {
            showOneDialog("是否清空商品?", "确认", new SuperAutoHumenInterface() {
                @Override
                public void operateSuccess(Integer type, String error) {
                    clearData();
                    setGoodsNumber();
                }

                @Override
                public void operateError(Integer type, String error) {
                }
            });

        }
    }

    /**
     * Changes the unit refund price of the selected line; without a selection it shows a toast and
     * speaks a prompt instead.
     */
    private void btnChangePriceDialog() {
        if (chooseData == null) {
            BKBApplication.showToast("先选择修改项。");
            starAutoTTS("请选择左边修改项！", "fff");
            return;
        }
        PendingVipDialog pendingVipDialog = new PendingVipDialog(RefundSubOrderActivity.this, "修改退货价", chooseData.getExtra_price() + "", chooseData.getName());
        pendingVipDialog.setOnItemClickListener(number -> {
            // "remove" and empty input leave the price unchanged, since deleting a line belongs to
            // the quantity dialog.
            if ("remove".equals(number) || number.isEmpty()) return;
            LogUtils.d("=====修改后的值" + number);
            starAutoTTS("价格修改为" + number + "元", "ddsf");
            // The new extra_price feeds straight into the total.
            double newValue = Double.valueOf(number);
            // For input "8.5" the line's extra_price becomes 8.5; setGoodsNumber then recomputes
            // the total and refreshmlist stores the list and redraws it.
            chooseData.setExtra_price(newValue);
            setGoodsNumber();
            refreshmlist();

        }).setShowType(PendingVipDialog.COUPON);
        pendingVipDialog.show();
    }

    /**
     * Sends {"cartParam": {"userId", "cartGoods", "orderType": 3}}, where cartGoods maps each
     * goods id to its quantity and refund price.
     */
    public void submit() {
        HashMap item = new HashMap();
        HashMap params = new HashMap();
        HashMap<String, CartInfo> childItem = new HashMap<>();
        for (GoodsEntity.DataBean dataBean : mList) {
            CartInfo cartInfo = new CartInfo();
            // shopNum is held as a string and parsed to an integer here.
            cartInfo.setNum(Integer.valueOf(dataBean.getShopNum()));
            cartInfo.setPrice(dataBean.getExtra_price());
            // Keyed by id string, so one entry per id; the add paths already merge lines that
            // share an id.
            childItem.put(dataBean.getId().toString(), cartInfo);
        }
        item.put("userId", null);
        item.put("cartGoods", childItem);
        item.put("orderType", 3);
        params.put("cartParam", item);
        EasyHttp.post(this).api(ServerApi.ORDER_SUB_SUBMIT).body(new JsonBody(GsonUtils.toJson(params))).request(new HttpCallback<BaseResponse>(this) {

            @Override
            public void onSucceed(BaseResponse result) {
                super.onSucceed(result);
                // Only errno 200 clears the list and its stored copy; any other code keeps the
                // order so it can be resubmitted.
                if (result.getErrno() == 200) {
                    BKBApplication.showToast("提交成功，需要管理员过程才能入账");
                    starAutoTTS("退货单提交成功，待管理员审核。", System.currentTimeMillis() + "");
                    //清空存在本地的数据。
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

    /**
     * Quantity dialog for the selected line: numeric input replaces the quantity, "remove" deletes
     * the line, and any other text changes nothing.
     */
    private void showNumberDialog() {
        PendingVipDialog pendingVipDialog = new PendingVipDialog(RefundSubOrderActivity.this, "修改数量:", chooseData.getShopNum(), chooseData.getName());
        pendingVipDialog.setOnItemClickListener(number -> {
            // commons-lang isNumeric accepts only digits and returns true for an empty string,
            // hence the separate isEmpty check; "1.5" or "-1" are ignored.
            if (!number.isEmpty() && StringUtils.isNumeric(number)) {
                //表示数字，修改数字
                starAutoTTS("当前数量" + number, "ddsf");
                chooseData.setShopNum(number);
            } else {
                LogUtils.d("=====" + number);
                if (number.equals("remove")) {
                    starAutoTTS("删除商品" + chooseData.getName(), "");
                    mList.remove(chooseData);
                    chooseData = null;
                    refreshmlist();
                }
            }
            // Runs for every outcome so the stored JSON and the total always match the list after
            // the dialog closes.
            refreshmlist();
            setGoodsNumber();
        }).setShowType(PendingVipDialog.COUPON);
        pendingVipDialog.show();
    }

    /**
     * Adds goods picked in the search dialog: a line with the same id gets the picked quantity
     * added, for example 2 plus 3 gives 5; otherwise the picked item becomes a new line.
     */
    private void btnShowSearchGoodsDialog() {
        new CommonSearchDialog("1", this).setOnItemClickListener(new CommonSearchDialog.OnItemClickListener() {
            @Override
            public void onItemClick(GoodsEntity.DataBean data) {
                boolean isExists = false;
                for (GoodsEntity.DataBean item : mList) {
                    //选择的重复的
                    item.setChoose(false);
                    // Merging needs both quantities to be numeric; if either is not, isExists
                    // stays false and the item is added as a separate line with the same id.
                    if (data.getId().equals(item.getId()) && StringUtil.isNumber(data.getShopNum())
                            && StringUtil.isNumber(item.getShopNum())) {
                        int num = Integer.parseInt(item.getShopNum());
                        int dataNum = Integer.parseInt(data.getShopNum());
                        item.setShopNum(String.valueOf((num + dataNum)));
                        item.setChoose(true);
                        chooseData = item;
                        isExists = true;
                    }
                }
                if (!isExists) {
                    data.setChoose(true);
                    chooseData = data;
                    mList.add(data);
                }
                setGoodsNumber();
                speekGoodsName();
                scrollToCurentItem();
                refreshmlist();


            }
        }).show();
    }


    /**
     * Saves the whole list after each change so the order survives leaving the screen, then
     * redraws the grid.
     */
    private void refreshmlist() {
        String json = new Gson().toJson(mList);
        BKBApplication.save("TEMP_REFUND_SUB_GOODS", json);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != textToSpeech) {
            textToSpeech.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != textToSpeech) {
            textToSpeech.shutdown();
        }
    }

    private void speekGoodsName() {
        // Speaks quantity, unit and name joined with no separators, for example "2" followed by
        // the unit and the goods name.
        starAutoTTS(chooseData.getShopNum() + chooseData.getGoods_unit() + chooseData.getName(), "");
    }

    /**
     * 计算商品数据
     */
    private void setGoodsNumber() {
        int lineCount = mList.size();
        double price = 0;
        for (GoodsEntity.DataBean item : mList) {
            // Quantity is parsed with Long.parseLong, so any line whose quantity is not a whole
            // number would throw here.
            price = price + item.getExtra_price() * Long.parseLong(item.getShopNum());
        }
        tvTotalMesg.setText("共计" + lineCount + "件，合计" + dFormat.format(price) + "元");

    }

    //将列表定位到当前选中的商品
    private void scrollToCurentItem() {
        // Falls back to position 0 when no id matches; ids are compared by int value, not by
        // object identity.
        int currentPosition = 0;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getId().intValue() == chooseData.getId().intValue()) {
                currentPosition = i;
                break;
            }
        }
        LogUtils.d(" ====定位到：" + currentPosition);
        recyclerView.scrollToPosition(currentPosition);
    }

    //    启动自动播放
    private void starAutoTTS(String data, String utteranceId) {
        LogUtils.d("====> speak:" + data);
        // QUEUE_FLUSH drops any utterance still playing, so only the latest message is heard.
        textToSpeech.speak(data, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    /**
     * Used when a scan matches several goods: the picked item starts at quantity 1, or an existing
     * line with its id goes up by 1.
     */
    private void showGoodsDialog(List<GoodsEntity.DataBean> list) {
        CommonSearchDialog customDialog = new CommonSearchDialog(this).setDatas(list).setOnItemClickListener(new CommonSearchDialog.OnItemClickListener() {
            @Override
            public void onItemClick(GoodsEntity.DataBean data) {
                data.setChoose(true);
                data.setShopNum("1");
                boolean isExists = false;
                for (GoodsEntity.DataBean item : mList) {
                    item.setChoose(false);
                    if (item.getId().equals(data.getId())) {
                        isExists = true;
                        int num = Integer.parseInt(item.getShopNum());
                        item.setShopNum(String.valueOf((num + 1)));
                        item.setChoose(true);
                        chooseData = item;
                    }
                }
                if (!isExists) {
                    chooseData = data;
                    mList.add(data);
                }
                scrollToCurentItem();
                refreshmlist();
                setGoodsNumber();
            }
        });
        customDialog.show();
    }

    /**
     * A single match is added at once; searchGoods calls this only with a non-empty list, so
     * get(0) has an element.
     */
    private void checkSearchGoodsNumber(List<GoodsEntity.DataBean> list) {
        LogUtils.d("====>list.size():" + list.size());
        if (list.size() > 1) {
            showGoodsDialog(list);
        } else {
            GoodsEntity.DataBean data = list.get(0);
            // A new line starts at 1, while an existing line with the same id is raised by 1
            // instead, for example 4 becomes 5.
            data.setShopNum("1");
            boolean isExists = false;
            for (GoodsEntity.DataBean item : mList) {
                item.setChoose(false);
                if (item.getId().equals(data.getId())) {
                    isExists = true;
                    int num = Integer.parseInt(item.getShopNum());
                    item.setShopNum(String.valueOf((num + 1)));
                    item.setChoose(true);
                    chooseData = item;
                    LogUtils.d("====" + chooseData.getName());
                }
            }
            if (!isExists) {
                chooseData = list.get(0);
                mList.add(list.get(0));
            }
            setGoodsNumber();
            speekGoodsName();
            scrollToCurentItem();
            refreshmlist();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // System, volume and delete keys keep their normal handling; every other key is consumed
        // and fed to the scanner helper, which builds barcodes from keystrokes.
        int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_UP://音量加
            case KeyEvent.KEYCODE_VOLUME_DOWN://音量减
            case KeyEvent.KEYCODE_DEL://删除
                return super.dispatchKeyEvent(event);
            default:
                mScanGunKeyEventHelper.analysisKeyEvent(event);
                return true;
        }
    }

    /**
     * Looks up goods by barcode; only type 1 leads to adding the result to the order.
     */
    private void searchGoods(String key, int type, double price) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        EasyHttp.post(this).api(ServerApi.GOODS_INFO).body(new JsonBody(GsonUtils.toJson(params))).request(new HttpCallback<GoodsEntity>(this) {
            @Override
            public void onSucceed(GoodsEntity result) {
                super.onSucceed(result);
                List<GoodsEntity.DataBean> list = result.getData();
                // An empty result shows a toast with the key, while a failed request speaks a
                // not-found message instead.
                if (list.isEmpty() || list.size() == 0) {
                    BKBApplication.showToast("未找到商品：" + key);
                } else {
                    //【1】扫码商品
                    if (type == 1) {
                        checkSearchGoodsNumber(list);
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                starAutoTTS("暂未找到商品", "notFoundGoods");

            }
        });
    }

    @Override
    public void onScanSuccess(String barcode) {
        LogUtils.i("===扫码到当前条码");
        if (StringUtil.isNullOrEmpty(barcode)) {
            return;
        }
        BKBApplication.showToast(barcode + "");
        //【1】扫码搜索
        searchGoods(barcode, 1, 0);
    }

}
