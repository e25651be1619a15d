/*
 * Shows one order's details and lets staff confirm shipment. onCreate binds the views, reads
 * orderId from the intent and requests the order detail. The reply fills the header fields, stores
 * the numeric order id and builds the goods list. The pickup button needs that id and asks for
 * confirmation; sendOutGoods then posts the status change and closes the screen on success. A
 * failed detail request closes the screen at once.
 */
package com.lorsavo.mts;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.chanlaituan.mall.R;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.HttpCallback;
import com.lorsavo.adapter.OrderDetailAdapter;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.OrderChangeInEntity;
import com.lorsavo.model.OrderDetailInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutOrderDetailActivity extends AbstractActivity implements View.OnClickListener {

    private TextView tvPickupStyle;
    private TextView tvAddress;
    private TextView tvUserName;
    private TextView tvMobile;
    private TextView tvBuyTime;
    private TextView tvOrderNum;
    private TextView tvGoodsNum;
    private TextView tvDeliveryFee;
    private TextView tvRealPrice;
    private TextView tvCouponPrice;
    private Button btnPickup;

    private ListView listView;
    private OrderDetailInfo result;
    private String orderId;
    /**
     * Numeric order id taken from orderInfo. It stays null until the detail reply parses, and the
     * pickup button checks it before doing anything.
     */
    private Integer Id;
    private final EditText editText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HideTitle();
        setContentView(R.layout.activity_checkout_order_detail);
        tvPickupStyle = (TextView) findViewById(R.id.tv_pickup_style);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        tvMobile = (TextView) findViewById(R.id.tv_user_mobile);
        tvBuyTime = (TextView) findViewById(R.id.tv_buy_time);
        tvOrderNum = (TextView) findViewById(R.id.tv_order_num);
        listView = (ListView) findViewById(R.id.listview);
        btnPickup = (Button) findViewById(R.id.btn_pickup_goods);
        tvDeliveryFee = (TextView) findViewById(R.id.tv_item_delivery_fee);
        tvRealPrice = (TextView) findViewById(R.id.tv_item_real_price);
        tvGoodsNum = (TextView) findViewById(R.id.tv_goods_num);
        tvCouponPrice = (TextView) findViewById(R.id.tv_coupon_price);
        // Without extras, orderId stays null and string concatenation builds the query as
        // orderId=null.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            orderId = bundle.getString("orderId");

        }
        EasyHttp.get(this)
                .api(ServerApi.ORDER_DETAIL + "?orderId=" + orderId)
                .request(new HttpCallback<BaseResponse<String>>(this) {

                    @Override
                    public void onSucceed(BaseResponse<String> result) {
                        super.onSucceed(result);
                        try {
                            // data holds the order as a JSON string. A missing orderInfo throws
                            // before Id is set. A missing orderGoods throws after the header and
                            // Id are filled, leaving the list empty. Either way the catch only
                            // prints the trace.
                            JSONObject json = new JSONObject(result.getData());
                            Id = json.getJSONObject("orderInfo").optInt("id");
                            tvAddress.setText(json.getJSONObject("orderInfo").optString("address"));
                            // A parent_id of 0, or an absent one (optInt defaults to 0), shows
                            // logistics shipping; any other value shows in-store pickup.
                            tvPickupStyle.setText(json.getJSONObject("orderInfo").optInt("parent_id") == 0 ? "物流发货" : "店内提货");
                            tvUserName.setText(json.getJSONObject("orderInfo").optString("consignee"));
                            tvMobile.setText(json.getJSONObject("orderInfo").optString("mobile"));
                            tvBuyTime.setText(json.getJSONObject("orderInfo").optString("add_time"));
                            tvOrderNum.setText(json.getJSONObject("orderInfo").optString("order_sn"));
                            // optInt turns the freight into a whole number, so 6.5 displays as 6.
                            tvDeliveryFee.setText(json.getJSONObject("orderInfo").optInt("freight_price") + "");
                            // optDouble yields NaN for a missing field, and that NaN is shown as
                            // text.
                            tvRealPrice.setText("￥" + json.getJSONObject("orderInfo").optDouble("actual_price"));
                            tvCouponPrice.setText(json.getJSONObject("orderInfo").optDouble("coupon_price") + "");
                            JSONArray jsonArray = json.getJSONArray("orderGoods");
                            // The count is the number of goods lines, not the summed quantities:
                            // two lines of 3 each show 共2件.
                            tvGoodsNum.setText("共" + jsonArray.length() + "件");
                            List<OrderDetailInfo.DataBean.OrderGoodsBean> list = new ArrayList<>();
                            // Each line keeps only the retail price, picture URL and quantity for
                            // the adapter.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                OrderDetailInfo.DataBean.OrderGoodsBean data = new OrderDetailInfo.DataBean.OrderGoodsBean();
                                JSONObject itemJson = jsonArray.getJSONObject(i);
                                Double realPrice = itemJson.optDouble("retail_price");
                                data.setRetail_price(realPrice);
                                data.setList_pic_url(itemJson.optString("list_pic_url"));
                                data.setNumber(itemJson.optInt("number"));
                                list.add(data);
                            }
                            // A fresh adapter is built on each successful reply.
                            OrderDetailAdapter adatper = new OrderDetailAdapter(CheckOutOrderDetailActivity.this, list);
                            listView.setAdapter(adatper);
                            adatper.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFail(Exception e) {
                        super.onFail(e);
                        // After the base failure handling, the screen closes because there is
                        // nothing to show.
                        finish();
                    }
                });
        // The Id guard means a tap before the reply arrives, or after a failed parse, only shows a
        // message.
        btnPickup.setOnClickListener(v -> {
            if (Id == null) {
                showMsg("暂无订单信息");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("是否确认出货?");
            builder.setCancelable(true);
            // Only the positive button sends the status change; cancel or back just closes the
            // dialog.
            builder.setPositiveButton("确定", (dialog, which) -> {
                dialog.dismiss();
                sendOutGoods();
            });
            builder.setNegativeButton("取消", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();

        });

    }

    /**
     * Posts the order id with status 2 as a JSON body to the change-order endpoint and closes the
     * screen once the server answers with success. It relies on Id already being non-null.
     */
    private void sendOutGoods() {
        OrderChangeInEntity in = new OrderChangeInEntity();
        in.setOrderId(Id);
        in.setStatus(2);
        // This message appears before the request is sent, not after it completes.
        showMsg("发送订单状态");
        EasyHttp.post(this)
                .api(ServerApi.CHANGE_ORDER)
                .body(new JsonBody(GsonUtils.toJson(in)))

                .request(new HttpCallback<BaseResponse<Object>>(this) {
                    @Override
                    public void onSucceed(BaseResponse<Object> result) {
                        super.onSucceed(result);
                        finish();
                    }
                });

    }


    @Override
    public void onClick(View view) {


    }


}
