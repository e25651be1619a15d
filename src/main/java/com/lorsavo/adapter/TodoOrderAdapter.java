/*
 * Binds each OrderOutEntity to one row by filling four text views from its getters;
 * BaseQuickAdapter calls convert for each row it shows.
 */
package com.lorsavo.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chanlaituan.mall.R;
import com.lorsavo.model.OrderOutEntity;

import java.util.List;

/**
 * Rows of the waiting online orders: order number, customer, time and address.
 */
public class TodoOrderAdapter extends BaseQuickAdapter<OrderOutEntity, BaseViewHolder> {

    public TodoOrderAdapter(int layoutResId, List<OrderOutEntity> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, OrderOutEntity item) {
        // Only the order number gets a fixed label in front; the other three values appear exactly
        // as returned.
        helper.setText(R.id.tv_order_id, "订单号：" + item.getOrder_id())
                .setText(R.id.tv_cust_name, item.getCust_name())
                .setText(R.id.tv_order_time, item.getOrder_time())
                .setText(R.id.tv_cust_address, item.getCust_address());
    }
}
