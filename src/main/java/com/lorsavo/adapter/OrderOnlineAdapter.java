/*
 * Binds delivery orders (OrderShip) to list rows showing address, customer, order status, pay time
 * and amount, plus courier details when tcps_status is set. The four button ids are registered as
 * child-click views, so taps on them reach the adapter's item-child click listener and not the row
 * click.
 */
package com.lorsavo.adapter;

import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chanlaituan.mall.R;
import com.lorsavo.model.OrderShip;
import com.lorsavo.util.ShipOrderStatus;

import java.util.List;

public class OrderOnlineAdapter extends BaseQuickAdapter<OrderShip, BaseViewHolder> {

    public OrderOnlineAdapter(List<OrderShip> data) {
        super(R.layout.item_online_list, data);
        addChildClickViewIds(
                R.id.btn_online_prefee, R.id.btn_call_dada, R.id.btn_cancel_order_ps, R.id.btn_query_order_ps
        );
    }


    @Override
    protected void convert(BaseViewHolder helper, OrderShip dataBean) {
        LogUtils.i("=====status" + dataBean.tcps_status);
        helper.setText(R.id.tv_online_content, "地址：" + dataBean.address);
        helper.setText(R.id.tv_online_custmoblie, "客户：" + dataBean.mobile);
        helper.setText(R.id.tv_online_shipst, "订单状态：" + dataBean.shipping_status);
        helper.setText(R.id.tv_online_paytime, "下单时间：:" + dataBean.pay_time);
        helper.setText(R.id.tv_online_ordermoney, "订单金额：￥" + dataBean.actual_price);
        // A non-null tcps_status fills the courier fields. When it is null the three courier
        // fields are cleared, so a recycled row does not keep another order's courier data, and
        // the status reads 等待配送.
        if (dataBean.tcps_status!=null){
            helper.setText(R.id.tv_online_psstatus, "配送状态：" + ShipOrderStatus.st.get(dataBean.tcps_status));
            helper.setText(R.id.tv_online_shipmobile, "配送人员：" + dataBean.ship_mobile+ " 配送费用：" + dataBean.fee);
            helper.setText(R.id.tv_online_addtime, "创建时间：:" + dataBean.add_time+ "\n完成时间："+ dataBean.finish_time);
            helper.setText(R.id.tv_online_finishtime, "接单时间：" + dataBean.accept_time + "\n预计完成时间："+ dataBean.expected_finish_time+ "\n取件码："+ dataBean.fetch_code);

        }else{
            helper.setText(R.id.tv_online_psstatus, "配送状态：等待配送");

            helper.setText(R.id.tv_online_shipmobile,"");
            helper.setText(R.id.tv_online_addtime,"");
            helper.setText(R.id.tv_online_finishtime,"");

        }
    }
}
