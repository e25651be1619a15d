/*
 * Shows a paged list of sales orders. The operator can filter it with four payment buttons or an
 * order-number search, and can reprint, refund or re-check a single order. Every reload goes
 * through getSaleOrderList, which posts the current payTag, orderSn and page. Page 1 replaces
 * mList; later pages are appended to it. Filters and search reset page to 1, and load-more
 * increments it. Refund and re-check call their own endpoints and read the server's errmsg aloud
 * through a TextToSpeech engine, which onCreate creates after the USB printer singleton is
 * initialised.
 */
package com.lorsavo.mts;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.chanlaituan.mall.R;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.exception.HttpException;
import com.hjq.http.listener.HttpCallback;
import com.lorsavo.adapter.SaleListAdapter;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.DataBean;
import com.lorsavo.model.DataBeanX;
import com.lorsavo.model.event.ReconnectUsbPrintEvent;
import com.lorsavo.util.UsbPrinter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 销售记录
 */
public class SaleListActivity extends AbstractActivity {

    /**
     * Sent as callbackStatus on every list request; empty means all payments, and each payment
     * button replaces it with its own value.
     */
    private String payTag = "";
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private Button btnAll, btnWx, btnXj, btnZfb;
    private EditText etSearch;
    private Button btnSearch;
    private SaleListAdapter mAdapter;
    /**
     * Backing list handed to the adapter by reference, so it is mutated in place and each change
     * is followed by an adapter notify call.
     */
    private List<DataBean> mList = new ArrayList<>();
    private UsbPrinter usbPrinter;

    /**
     * 自动语音事件
     */
    private TextToSpeech textToSpeech = null;
    /**
     * 1-based page number for the next list request; 1 means the response replaces the list rather
     * than extending it.
     */
    private int page = 1;
    /**
     * Order-number filter; it is only sent when non-empty, so an empty box lists all orders for
     * the current payTag.
     */
    private String orderSn = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HideTitle();
        setContentView(R.layout.activity_sale_order);
        initView();
        getSaleOrderList();

        // The printer is a shared singleton that needs this screen as context before printOrder
        // can be used; onDestroy closes it.
        usbPrinter = UsbPrinter.getInstance();
        usbPrinter.initPrinter(this);
        // Speech becomes usable only after the engine's asynchronous init callback reports
        // success.
        initTTS();
    }

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            finish();
        });

        btnAll = findViewById(R.id.btn_sale_all);
        btnWx = findViewById(R.id.btn_sale_wx);
        btnXj = findViewById(R.id.btn_sale_xj);
        btnZfb = findViewById(R.id.btn_sale_zfb);
        etSearch = findViewById(R.id.et_order_search);
        btnSearch = findViewById(R.id.btn_search_order);

        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh is off; the list reloads only through filter or search (page 1) or
        // load-more (next page).
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Incremented before the request; onFail decrements it again so a failed page can be
            // retried, e.g. 2 back to 1.
            page++;
            getSaleOrderList();
        });
        recyclerView = findViewById(R.id.recyclerview);
        mAdapter = new SaleListAdapter(mList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        // Each of the four filter buttons follows the same pattern: set payTag, reset page to 1,
        // reload, then give itself the selected background and paint the other three white.
        btnAll.setOnClickListener(v -> {
            payTag = "";
            page = 1;
            getSaleOrderList();
            btnAll.setBackgroundResource(R.drawable.shape_sale_btn_select_bg);
            btnWx.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
            btnXj.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
            btnZfb.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
        });

        /**
         * 微信
         */
        btnWx.setOnClickListener(v -> {
            payTag = "2";
            page = 1;
            getSaleOrderList();
            btnWx.setTextColor(getResources().getColor(R.color.color_black));
            btnWx.setBackgroundResource(R.drawable.shape_sale_btn_select_bg);
            btnAll.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
            btnXj.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
            btnZfb.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
        });

        /**
         * 现金
         */
        btnXj.setOnClickListener(v -> {
            payTag = "3";
            page = 1;
            getSaleOrderList();
            btnXj.setBackgroundResource(R.drawable.shape_sale_btn_select_bg);
            btnWx.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
            btnAll.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
            btnZfb.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
        });

        /**
         * 支付宝
         */
        btnZfb.setOnClickListener(v -> {
            payTag = "4";
            page = 1;
            getSaleOrderList();
            btnZfb.setBackgroundResource(R.drawable.shape_sale_btn_select_bg);
            btnWx.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
            btnXj.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
            btnAll.setBackgroundColor(getResources().getColor(R.color.color_white_ffffff));
        });
        // Tapping a row flips its showGoodsDetail flag and rebinds only that row.
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            boolean isShow = mList.get(position).isShowGoodsDetail();
            mList.get(position).setShowGoodsDetail(!isShow);
            mAdapter.notifyItemChanged(position);
        });
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            // Reprint sends the order id as a string to the shared USB printer.
            if (view.getId() == R.id.btn_re_print) {
                DataBean data = mList.get(position);
                if (data.getUser_id() != -1) {

                }
                usbPrinter.printOrder(SaleListActivity.this, data.getId() + "");
            } else if (view.getId() == R.id.btn_refund) {
                DataBean data = mList.get(position);
                // The refund confirmation is offered only when refund_status is 0; any other value
                // just shows a message.
                if (data.getRefund_status() == 0) {
                    showOneDialog("是否确认退款，金额为：" + data.getActual_price(), "确认", new SuperAutoHumenInterface() {
                        @Override
                        public void operateSuccess(Integer type, String message) {
                            // The sale is captured at tap time and its row, wherever it is then, is
                            // marked as refunded when the response arrives.
                            userRefund(String.valueOf(data.getId()), data.getCallback_status(), data);
                        }

                        @Override
                        public void operateError(Integer type, String message) {

                        }
                    });
                } else {
                    showMsg("暂时无法退款");
                }
            } else if (view.getId() == R.id.btn_re_check) {
                DataBean data = mList.get(position);
                // The dialog shows which order id is being verified; the spoken result comes from
                // checkOrder's callback.
                showProgressDialog("正在核验订单号：" + data.getId());
                checkOrder(String.valueOf(data.getId()), position);
            }
        });

        btnSearch.setOnClickListener(v -> {
            // Search and the keyboard's search action both reset to page 1, so results for the new
            // number replace the current list.
            orderSn = etSearch.getText().toString();
            page = 1;
            getSaleOrderList();
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEARCH is consumed; returning false lets other editor actions
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    orderSn = etSearch.getText().toString();
                    page = 1;
                    getSaleOrderList();
                    return true;
                }
                return false;
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // orderSn follows the box as the user types, so any later request, a load-more
                // included, sends the text as it currently stands.
                orderSn = s.toString();
            }
        });
    }

    /**
     * 订单核验
     */
    private void checkOrder(String orderId, int position) {
        // Posts the order id for verification and speaks the server's errmsg on success; on
        // failure it speaks only HttpException messages, both with utterance id "check".
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", orderId);
        EasyHttp.post(SaleListActivity.this)
                .api(ServerApi.PAY_MX_CHECK_ORDER)
                .body(new JsonBody(GsonUtils.toJson(params)))
                .request(new HttpCallback<BaseResponse<Object>>(this) {
                    @Override
                    public void onSucceed(BaseResponse<Object> result) {
                        super.onSucceed(result);
                        starAutoTTS(result.getErrmsg(), "check");
                    }

                    @Override
                    public void onFail(Exception e) {
                        super.onFail(e);
                        if (e instanceof HttpException) {
                            starAutoTTS(e.getMessage(), "check");
                        }
                    }
                });
    }


    /**
     * 用户退款
     */
    final void userRefund(String orderId, String type, DataBean data) {
        // Refunds one order. The type sent is the order's callback_status; a list reloaded in the
        // meantime no longer holds data, and then no row is redrawn.
        HashMap<String, String> params = new HashMap<String, String>();
        // The server receives the order id under the key orderId, not id as in checkOrder.
        params.put("orderId", orderId);
        params.put("type", type);
        EasyHttp.post(SaleListActivity.this)
                .api(ServerApi.PAY_MX_MICRO_REFUND)
                .body(new JsonBody(GsonUtils.toJson(params)))
                .request(new HttpCallback<BaseResponse<Object>>(this) {
                    @Override
                    public void onSucceed(BaseResponse<Object> result) {
                        super.onSucceed(result);
                        // Only an accepted refund (errno 0) marks the row; a refusal is just spoken.
                        if (result.getErrno() == 0) {
                            data.setRefund_status(1);
                            if (mList.contains(data)) {
                                mAdapter.notifyItemChanged(mList.indexOf(data));
                            }
                        }
                        starAutoTTS(result.getErrmsg(), "refund");
                    }

                    @Override
                    public void onFail(Exception e) {
                        super.onFail(e);
                        if (e instanceof HttpException) {
                            starAutoTTS(e.getMessage(), "refund");
                        }
                    }
                });
    }


    /**
     * Builds the filter body from payTag, orderSn and page, then replaces mList on page 1 or
     * appends to it on later pages.
     */
    private void getSaleOrderList() {
        showLoadingProgressDialog();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("callbackStatus", payTag);
        params.put("shippingStatus", "3");
        if (!TextUtils.isEmpty(orderSn)) {
            params.put("orderSn", orderSn);
        }
        params.put("page", String.valueOf(page));
        // A fixed page size of 10 means page n asks for rows 10*(n-1)+1 to 10*n, e.g. page 3
        // covers rows 21 to 30.
        params.put("pageSize", "10");
        EasyHttp.post(SaleListActivity.this)
                .api(ServerApi.OFFLINE_LIST)
                .body(new JsonBody(GsonUtils.toJson(params)))
                .request(new HttpCallback<BaseResponse<DataBeanX>>(this) {
                    @Override
                    public void onSucceed(BaseResponse<DataBeanX> result) {
                        super.onSucceed(result);

                        // The load-more spinner is closed before the null check, so it also stops
                        // when there is no data.
                        refreshLayout.finishLoadMore();
                        dismissProgressDialog();
                        if (result == null) {
                            showMsg("暂无数据");
                            return;
                        }
                        // Page 1 clears first so that a filter or search change never mixes old
                        // rows with new ones.
                        if (page == 1) {
                            mList.clear();
                        }
                        mList.addAll(result.getData().getData());
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Exception e) {
                        super.onFail(e);
                        // A failed load-more ends its spinner and gives its page back, so the next
                        // load-more asks for the same page again.
                        refreshLayout.finishLoadMore();
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Releases the printer and speech engine owned by this screen, then posts
        // ReconnectUsbPrintEvent on the default bus for any subscriber listening for it.
        super.onDestroy();
        if (usbPrinter != null) {
            usbPrinter.close();
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        EventBus.getDefault().post(new ReconnectUsbPrintEvent());
    }


    /**
     * 播报语音
     *
     * @param data
     * @param utteranceId
     */
    @SuppressLint("NewApi")
    private void starAutoTTS(String data, String utteranceId) {
        // From API 21 the four-argument speak tags the utterance with utteranceId; older versions
        // use the three-argument form without an id. QUEUE_FLUSH drops anything still queued, so
        // only the latest message is heard.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(data, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {
            textToSpeech.speak(data, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen cuts off any speech in progress; the engine itself is kept until
        // onDestroy.
        super.onStop();
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * 初始化语音合成器
     */
    private void initTTS() {
        // The engine is assigned before the init callback runs, so the callback can configure the
        // same instance.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                textToSpeech.setPitch(1.0f);//方法用来控制音调
                textToSpeech.setSpeechRate(1.0f);//用来控制语速
                // Speech is set to Locale.CHINA; missing language data or no support for it only
                // produces a toast, and the engine is kept.
                int result = textToSpeech.setLanguage(Locale.CHINA);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(SaleListActivity.this, "不支持朗读播报功能", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
