/*
 * Shows a full-screen dialog that loads a merchant's delivery account and its list of online
 * orders from the server. It lets the user top up or refund two balances, and estimate, call,
 * cancel or query delivery for each order. onCreate builds the views, then starts the merchant and
 * order requests, and their replies fill labels and the list behind the RecyclerView adapter. Two
 * fields carry state between requests: wx_store_id, filled by the merchant reply, and
 * service_trans_id, set by whichever add or refund button was pressed last; top-ups, refunds and
 * order actions all send both. Every request goes through EasyHttp with this dialog as listener
 * and casts the context to AppCompatActivity, so the context must be one.
 */
package com.lorsavo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.chanlaituan.mall.R;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.HttpCallback;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.request.PostRequest;
import com.lorsavo.adapter.OrderOnlineAdapter;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.AddOrderResp;
import com.lorsavo.model.CancelOrderResp;
import com.lorsavo.model.ChargeStoreResp;
import com.lorsavo.model.GetMerchant;
import com.lorsavo.model.OrderShip;
import com.lorsavo.model.PreAddOrderResp;
import com.lorsavo.model.QueryOrderResp;
import com.lorsavo.model.RefundStoreResp;
import com.lorsavo.util.ShipOrderStatus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnHttpListener so that each HttpCallback built with this dialog reports failed
 * requests to onFail below.
 */
public class ShippingDialog extends Dialog implements OnHttpListener<Object> {

    /**
     * Starts as "DADA"; each add or refund button overwrites it before acting, and the per-order
     * actions send whatever value was set last.
     */
    private String service_trans_id = "DADA";
    /**
     * Stays null until initMerchant gets an errno 200 reply, which is the only place it is set.
     */
    private String wx_store_id;
    /**
     * The adapter is built around this same list instance, so it must be changed in place (clear,
     * addAll) and never reassigned, or the RecyclerView would stop seeing new rows.
     */
    List<OrderShip> mList = new ArrayList<>();
    private OrderOnlineAdapter orderOnlineAdapter;
    private TextView  tv_shopName,tv_shopAddress,tv_dada_money,tv_sftc_money;
    private Button btn_dada_add_money, btn_dada_refund_money, btn_sftc_add_money, btn_sftc_refund_money, btn_add_50, btn_add_100, btn_add_200, btn_add_500, btn_add_1000, btn_add_2000;
    /**
     * Created lazily by showProgressDialog and reused by every load, so one request's reply can
     * close the spinner opened for another.
     */
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * Used to build dialogs and requests; each request casts it to AppCompatActivity, so any other
     * Context type fails with ClassCastException.
     */
    Context context;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ship_list);

        // Must run first: it creates orderOnlineAdapter, which initOrder calls
        // notifyDataSetChanged on, and finds the labels the merchant reply writes to.
        initView();

        // The two loads run at the same time and share the one progress dialog, so it closes on
        // whichever reply arrives first.
        initMerchant();
        initOrder();
    }

    @Override
    protected void onStart() {
        // Runs on every start, so the window is resized to fill the screen and outside-touch
        // cancelling is turned off each time the dialog is shown.
        super.onStart();
        //设置宽带全屏
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            setCanceledOnTouchOutside(false);
            dialogWindow.setAttributes(lp);
            dialogWindow.setWindowAnimations(R.style.KeyboardDialogAnimation);
        }
    }

    /**
     * Only stores the context; views and requests are set up later in onCreate.
     */
    public ShippingDialog(Context context) {
        super(context, com.king.zxing.R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    /**
     * Reloads the order list from the server; also used by the refresh button and after a delivery
     * is called or cancelled.
     */
    public void initOrder() {
        showProgressDialog("订单加载中");
        // The list is emptied before the request, and the adapter told, so no stale row can be
        // tapped. If the response errno is not 200 or the request fails, it stays empty.
        mList.clear();
        orderOnlineAdapter.notifyDataSetChanged();
        HashMap<String, String> params = new HashMap<>();
        // The body is an empty JSON object built from an empty map.
        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));

        PostRequest post = EasyHttp.post((AppCompatActivity) context);
        // Appending the current time in milliseconds makes each request URL differ from the one
        // before.
        post.api(ServerApi.MERCHANT_TCPS_ORDER+"?"+System.currentTimeMillis());
        post.body(jsonBody);

        post.request(new HttpCallback<BaseResponse<List<OrderShip>>>(this) {

            @Override
            public void onSucceed(BaseResponse<List<OrderShip>> result) {
                LogUtils.i("====" +result.getErrmsg()+"  mlist: "+mList);
                dismissProgressDialog();
                if (result.getErrno() == 200) {
                    // Rows are appended to the list cleared above, then the adapter is told to
                    // redraw them.
                    mList.addAll(result.getData());
                    LogUtils.i("=====加载了数据"+mList.size());
                    orderOnlineAdapter.notifyDataSetChanged();

                }
            }
        });
    }

    /**
     * Finds the views, binds the adapter to mList and wires every button; the six amount buttons
     * sit in the rl_add_money panel that the two add buttons reveal.
     */
    private void initView() {
        tv_shopName = findViewById(R.id.tv_shopName);
        tv_shopAddress = findViewById(R.id.tv_shopAddress);
        tv_dada_money = findViewById(R.id.tv_dada_money);
        tv_sftc_money = findViewById(R.id.tv_sftc_money);
        recyclerView = findViewById(R.id.lv_shiplist);
        orderOnlineAdapter = new OrderOnlineAdapter(mList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(orderOnlineAdapter);
        btn_dada_add_money = findViewById(R.id.btn_dada_add_money);
        // The target is set before the panel appears, so the amount chosen next is charged with
        // service_trans_id "DADA".
        btn_dada_add_money.setOnClickListener(v -> {
            service_trans_id = "DADA";
            findViewById(R.id.rl_add_money).setVisibility(View.VISIBLE);
                    
        });
        // All six amount buttons share addMoney, which picks the amount by view id.
        btn_add_50 = findViewById(R.id.btn_add_50);
        btn_add_50.setOnClickListener(v -> addMoney(v));
        btn_add_100 = findViewById(R.id.btn_add_100);
        btn_add_100.setOnClickListener(v -> addMoney(v));
        btn_add_200 = findViewById(R.id.btn_add_200);
        btn_add_200.setOnClickListener(v -> addMoney(v));
        btn_add_500 = findViewById(R.id.btn_add_500);
        btn_add_500.setOnClickListener(v -> addMoney(v));
        btn_add_1000 = findViewById(R.id.btn_add_1000);
        btn_add_1000.setOnClickListener(v -> addMoney(v));
        btn_add_2000 = findViewById(R.id.btn_add_2000);

        btn_add_2000.setOnClickListener(v -> addMoney(v));
        btn_dada_refund_money = findViewById(R.id.btn_dada_refund_money);
        // Asks for confirmation first; refund runs only when the right button is pressed, since
        // showOneDialog never calls operateError.
        btn_dada_refund_money.setOnClickListener(v -> {
            service_trans_id = "DADA";

            showOneDialog(context, "你是否确认退款？款项将在3天内原路返回。如果门店有在途的配送订单，需要等配送完成或者取消配送订单之后才可以操作退款." ,"退款", new SuperAutoHumenInterface() {
                @Override
                public void operateSuccess(Integer type, String text) {
                    refund();
                }

                @Override
                public void operateError(Integer type, String text) {

                }
            });
        });
        btn_sftc_add_money = findViewById(R.id.btn_sftc_add_money);
        // Same as the first add button but sets service_trans_id to "SFTC".
        btn_sftc_add_money.setOnClickListener(v -> {
            service_trans_id = "SFTC";
            findViewById(R.id.rl_add_money).setVisibility(View.VISIBLE);
        });
        btn_sftc_refund_money = findViewById(R.id.btn_sftc_refund_money);
        btn_sftc_refund_money.setOnClickListener(v -> {
            service_trans_id = "SFTC";
            showOneDialog(context, "你是否确认退款？款项将在3天内原路返回。如果门店有在途的配送订单，需要等配送完成或者取消配送订单之后才可以操作退款." ,"退款", new SuperAutoHumenInterface() {
                @Override
                public void operateSuccess(Integer type, String text) {
                    refund();
                }

                @Override
                public void operateError(Integer type, String text) {

                }
            });
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            dismiss();
        });
        findViewById(R.id.btn_refresh).setOnClickListener(v -> {
            initOrder();
        });

        // Dispatches on the clicked child's id. Inside this lambda `this` is still the dialog, so
        // each callback below reports failures to its onFail. position indexes mList, the same
        // list the adapter shows.
        orderOnlineAdapter.setOnItemChildClickListener((adapter, view, position) -> {

                    OrderShip data = mList.get(position);
                    LogUtils.i("============" + data.id);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("wx_store_id", wx_store_id);
                    params.put("service_trans_id", service_trans_id);

                    // Built before the id checks; if the clicked child matches none of the four
                    // ids, it is never sent.
                    PostRequest post = EasyHttp.post((AppCompatActivity) context);

                    // Sends type=3 with the order id and shows distance and est_fee in a message
                    // dialog; the list is not reloaded.
                    if (view.getId() == R.id.btn_online_prefee) {
                        showProgressDialog("正在预估，请稍候。。。");
                        // The id is sent as a string, e.g. id 42 becomes "42".
                        params.put("orderId", "" + data.id);
                        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));

                        post.api(ServerApi.MERCHANT_TCPS_SHIP + "?type=3");
                        post.body(jsonBody);

                        post.request(new HttpCallback<BaseResponse<PreAddOrderResp>>(this) {

                            @Override
                            public void onSucceed(BaseResponse<PreAddOrderResp> result) {
                                dismissProgressDialog();
                                if (result.getErrno() == 200) {
                                    showOneDialog(context, "配送距离" + result.getData().distance + "米。预估费用：" + result.getData().est_fee + "分,配送方：" + result.getData().service_trans_id, "我知道了", null);
                                } else {
                                    BKBApplication.showToast(result.getErrmsg());
                                    showOneDialog(context, result.getErrmsg(), "我知道了", null);
                                }

                            }
                        });
                    }
                    // Sends type=4; on success the reply is written to tv_online_log and the list
                    // reloads so the order's new state shows.
                    if (view.getId() == R.id.btn_call_dada) {
                        showProgressDialog("正在呼叫配送，请稍候。。。");
                        params.put("orderId", "" + data.id);
                        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));

                        post.api(ServerApi.MERCHANT_TCPS_SHIP + "?type=4");
                        post.body(jsonBody);

                        post.request(new HttpCallback<BaseResponse<AddOrderResp>>(this) {

                            @Override
                            public void onSucceed(BaseResponse<AddOrderResp> result) {
                                dismissProgressDialog();
                                if (result.getErrno() == 200) {
                                    String info = "等待接单，接单方：" + result.getData().service_trans_id;
                                    info += "\n配送距离：" + result.getData().distance;
                                    info += "\n配送费：" + result.getData().fee;
                                    info += "\n取货码：" + result.getData().fetch_code;
                                    TextView v = findViewById(R.id.tv_online_log);
                                    v.setText(info);
                                    initOrder();
                                } else {
                                    BKBApplication.showToast(result.getErrmsg());
                                    showOneDialog(context, result.getErrmsg(), "我知道了", null);
                                }

                            }
                        });
                    }
                    // Sends type=5 and on success shows the status text looked up in
                    // ShipOrderStatus.st with deductfee, then reloads. The query branch below is
                    // an else-if of this one, but the ids differ, so one click matches at most one
                    // branch.
                    if (view.getId() == R.id.btn_cancel_order_ps) {
                        showProgressDialog("正在取消配送，请稍候。。。");
                        params.put("orderId", "" + data.id);
                        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));

                        post.api(ServerApi.MERCHANT_TCPS_SHIP + "?type=5");
                        post.body(jsonBody);

                        post.request(new HttpCallback<BaseResponse<CancelOrderResp>>(this) {

                            @Override
                            public void onSucceed(BaseResponse<CancelOrderResp> result) {
                                dismissProgressDialog();
                                LogUtils.d("======取消配送成功,当前list: "+mList);

                                if (result.getErrno() == 200) {
                                    showOneDialog(context, ShipOrderStatus.st.get(result.getData().order_status) + ",违约金：" + result.getData().deductfee, "我知道了", null);
                                    initOrder();
                                } else {
                                    BKBApplication.showToast(result.getErrmsg());
                                    showOneDialog(context, result.getErrmsg(), "我知道了", null);

                                }

                            }
                        });
                    } else if (view.getId() == R.id.btn_query_order_ps) {
                        showProgressDialog("正在查询配送订单，请稍候。。。");
                        params.put("orderId", "" + data.id);
                        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));

                        post.api(ServerApi.MERCHANT_TCPS_SHIP + "?type=6");
                        post.body(jsonBody);

                        post.request(new HttpCallback<BaseResponse<QueryOrderResp>>(this) {

                            @Override
                            public void onSucceed(BaseResponse<QueryOrderResp> result) {
                                dismissProgressDialog();
                                if (result.getErrno() == 200) {
                                    // Each line starts with a newline, so the text begins with an
                                    // empty line.
                                    String info = "";
                                    info += "\n订单状态：" + ShipOrderStatus.st.get(result.getData().order_status);
                                    info += "\n配送员：" + result.getData().transporter_info.transporter_name;
                                    info += "\n电话：" + result.getData().transporter_info.transporter_phone;
                                    info += "\n配送费：" + result.getData().actualfee;
                                    info += "\n取货码：" + result.getData().fetch_code;
                                    // A zero time is skipped; a positive value is read by
                                    // Timestamp as milliseconds since the epoch.
                                    if (result.getData().accept_time > 0) {
                                        info += "\n接单时间：" + new Timestamp(result.getData().accept_time);
                                    }
                                    if (result.getData().expected_finish_time > 0) {
                                        info += "\n预计完成时间：" + new Timestamp(result.getData().expected_finish_time);
                                    }
                                    TextView v = findViewById(R.id.tv_online_log);
                                    v.setText(info);
                                } else {
                                    // Unlike the other actions, a failed query shows only a toast,
                                    // with no message dialog.
                                    BKBApplication.showToast(result.getErrmsg());
                                }

                            }
                        });
                    }
                }
        );
    }

    /**
     * Sends type=2 with the store id and the current service_trans_id. No progress dialog is
     * shown, and a reply whose errno is not 200 shows nothing.
     */
    final void refund() {
        HashMap<String, String> params = new HashMap<>();
        params.put("wx_store_id", wx_store_id);
        params.put("service_trans_id", service_trans_id);

        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));

        PostRequest post = EasyHttp.post((AppCompatActivity) context);
        post.api(ServerApi.MERCHANT_TCPS_SHIP + "?type=2");
        post.body(jsonBody);

        post.request(new HttpCallback<BaseResponse<RefundStoreResp>>(this) {

            @Override
            public void onSucceed(BaseResponse<RefundStoreResp> result) {

                if (result.getErrno() == 200) {
                    BKBApplication.showToast("退款金额：" + result.getData().refund_amount);
                }

            }
        });
    }

    /**
     * Sends type=1 with the amount picked by the clicked view id. On success it closes this dialog
     * and opens payurl through ACTION_VIEW, so the balances shown here are not reloaded.
     */
    private void addMoney(View v) {

        HashMap<String, String> params = new HashMap<>();
        params.put("wx_store_id", wx_store_id);
        params.put("service_trans_id", service_trans_id);
        // amounts are sent in cents
        if (v.getId() == R.id.btn_add_50) {
            params.put("amount", "5000");
        } else if (v.getId() == R.id.btn_add_100) {
            params.put("amount", "10000");
        } else if (v.getId() == R.id.btn_add_200) {
            params.put("amount", "20000");
        } else if (v.getId() == R.id.btn_add_500) {
            params.put("amount", "50000");
        } else if (v.getId() == R.id.btn_add_1000) {
            params.put("amount", "100000");
        } else if (v.getId() == R.id.btn_add_2000) {
            params.put("amount", "200000");
        }

        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));

        PostRequest post = EasyHttp.post((AppCompatActivity) context);
        post.api(ServerApi.MERCHANT_TCPS_SHIP + "?type=1");
        post.body(jsonBody);

        post.request(new HttpCallback<BaseResponse<ChargeStoreResp>>(this) {

            @Override
            public void onSucceed(BaseResponse<ChargeStoreResp> result) {

                if (result.getErrno() == 200) {
                    // The dialog closes before the intent starts; context is still used afterwards
                    // to start the activity.
                    ShippingDialog.this.dismiss();

                    LogUtils.i("=====" + result.getData().payurl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getData().payurl));

                    context.startActivity(intent);

                }

            }
        });
    }

    /**
     * Fills the shop name, address and balance labels and sets wx_store_id; any errno other than
     * 200 shows rl_auth and hides rl_auth_span instead.
     */
    private void initMerchant() {

        showProgressDialog("初始化中...");
        HashMap<String, String> params = new HashMap<>();
        JsonBody jsonBody = new JsonBody(GsonUtils.toJson(params));

        PostRequest post = EasyHttp.post((AppCompatActivity) context);
        post.api(ServerApi.MERCHANT_TCPS);
        post.body(jsonBody);

        post.request(new HttpCallback<BaseResponse<GetMerchant>>(this) {

            @Override
            public void onSucceed(BaseResponse<GetMerchant> result) {
                dismissProgressDialog();
                LogUtils.i("=====" + result.getErrmsg());
                if (result.getErrno() == 200) {

                    tv_shopName.setText(result.getData().merchant.merName);
                    tv_shopAddress.setText("地址："+result.getData().merchant.merAddress);
                    wx_store_id = result.getData().storeInfo.wx_store_id;
                    // Exactly two entries are expected: index 0 fills the "DADA" label and index 1
                    // the "SFTC" label. Any other count leaves both labels and refund buttons
                    // unchanged.
                    if (result.getData().balanceDetail.size() == 2) {

                        tv_dada_money.setText("￥："+convertMoney(result.getData().balanceDetail.get(0).balance) + "元");
                        tv_sftc_money.setText("￥："+convertMoney(result.getData().balanceDetail.get(1).balance) + "元");
                        // A refund button is hidden when its balance is zero, and nothing in this
                        // dialog shows it again.
                        if (result.getData().balanceDetail.get(0).balance==0)
                        findViewById(R.id.btn_dada_refund_money).setVisibility(View.GONE);
                        if (result.getData().balanceDetail.get(1).balance==0)
                        findViewById(R.id.btn_sftc_refund_money).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.rl_auth).setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_auth_span).setVisibility(View.GONE);
                }

            }
        });


    }

    /**
     * Divides by 100 and rounds to two decimals, e.g. 12345 gives 123.45. new BigDecimal(double)
     * keeps the double's exact binary value before setScale rounds it: for 12.5 the quotient 0.125
     * is exact, so HALF_DOWN gives 0.12, not 0.13.
     */
    public BigDecimal convertMoney(double input) {
        BigDecimal f = new BigDecimal(input/100);
        f = f.setScale(2, RoundingMode.HALF_DOWN);
        return f;
    }

    /**
     * Replies are handled inside each HttpCallback. A failed request closes the progress dialog
     * and shows the error as a toast.
     */
    @Override
    public void onSucceed(Object result) {

    }

    @Override
    public void onFail(Exception e) {
        // Closes the spinner so a failed request does not leave the screen blocked, then shows the
        // exception message.
        dismissProgressDialog();
        BKBApplication.showToast(e.getMessage());
    }

    /**
     * Shows a two-button message built from the dialog_splash layout. The left button only closes
     * it; the right one calls listener.operateSuccess(0, "") when listener is not null, then
     * closes it. A null listener makes it a plain notice.
     */
    protected void showOneDialog(Context context, String desc, String confirmText, final SuperAutoHumenInterface listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_splash, null);
        dialog.setView(view, 0, 0, 0, 0);
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();

        // WindowManager widths are in pixels, so this 300 is not scaled by screen density.
        p.width = 300;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.CENTER;
        // The attributes are applied before show(), so the dialog first appears at this size and
        // position.
        dialog.getWindow().setAttributes(p);

        Button leftButton = view.findViewById(R.id.splash_dialog_left);
        Button rightButton = view.findViewById(R.id.splash_dialog_right);
        rightButton.setText(confirmText);
        TextView warnMessage = view.findViewById(R.id.warnmessage);
        warnMessage.setText(desc);

        leftButton.setOnClickListener(v -> dialog.dismiss());
        rightButton.setOnClickListener(v -> {
            if (listener != null)
                listener.operateSuccess(0, "");
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Reuses one spinner, so a later call only swaps its message. Back and outside touches can't
     * cancel it, so it closes only through dismissProgressDialog, which onFail and the success
     * handlers call.
     */
    public void showProgressDialog(CharSequence message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Has no effect before the spinner is first created, and calling it again after it is hidden
     * changes nothing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
