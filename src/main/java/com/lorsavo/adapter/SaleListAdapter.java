/*
 * Binds one sale per row: a summary line coloured in two parts, a nested list of the sale's goods
 * through SaleChildAdapter, and refund and re-check buttons whose state follows the record. The
 * three button ids are registered as child-click views, so their taps reach the adapter's
 * child-click listener.
 */
package com.lorsavo.adapter;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chanlaituan.mall.R;
import com.lorsavo.model.DataBean;

import java.util.List;

public class SaleListAdapter extends BaseQuickAdapter<DataBean, BaseViewHolder> {

    public SaleListAdapter(List<DataBean> data) {
        super(R.layout.item_sale_list, data);

        addChildClickViewIds(
                R.id.btn_re_check, R.id.btn_re_print, R.id.btn_refund
        );

    }


    @Override
    protected void convert(BaseViewHolder helper, DataBean dataBean) {
        String payMode = "";
        // Maps callback_status "1" to "4" to a payment label. Any other value leaves the label
        // empty.
        switch (dataBean.getCallback_status()) {
            case "1":
                payMode = "线上";
                break;
            case "2":
                payMode = "微信";
                break;
            case "3":
                payMode = "现金";
                break;
            case "4":
                payMode = "支付宝";
                break;
        }

        // lenStr repeats content up to "实付：", so its length marks where the red amount begins.
        String lenStr = "下单日期：" + dataBean.getAdd_time() + " | 支付方式：" + payMode + " | 收货人：" + dataBean.getConsignee() + " | 实付：";

        int length = lenStr.length();
        // e.g. actual_price 20 and integral_money 5 end with "实付：¥20+(现金:5)", and all of
        // "¥20+(现金:5)" is red. An integral_money of 0 or less adds nothing.
        String content = "下单日期：" + dataBean.getAdd_time() + " | 支付方式：" + payMode + " | 收货人：" + dataBean.getConsignee() + " | 实付：¥" + dataBean.getActual_price()
                + ((dataBean.getIntegral_money() > 0) ? "+(现金:" + dataBean.getIntegral_money() + ")" : "");

        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.parseColor("#333333"));
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#DD4F43"));

        builder.setSpan(blackSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(redSpan, length, content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        helper.setText(R.id.tv_content, builder);

        // The goods list is shown only when isShowGoodsDetail is true.
        helper.setGone(R.id.rv_goods,!dataBean.isShowGoodsDetail());

        RecyclerView rvGoods = helper.findView(R.id.rv_goods);
        // A new layout manager and SaleChildAdapter are attached on every bind, so the nested list
        // always shows this row's goods_list.
        rvGoods.setLayoutManager(new LinearLayoutManager(helper.itemView.getContext()));
        SaleChildAdapter adapter = new SaleChildAdapter(dataBean.getGoods_list());
        rvGoods.setAdapter(adapter);



        // A refund_status of 0 shows the normal style and "退款"; any other value shows the inactive
        // style and "已退款". Rows are recycled, so both set the text (and the re-check button below).
        if ( dataBean.getRefund_status()==0){
            helper.setBackgroundResource(R.id.btn_refund,R.drawable.btn);
            helper.setText(R.id.btn_refund,"退款");
        }else{
            helper.setBackgroundResource(R.id.btn_refund,R.drawable.btn_none_click);
            helper.setText(R.id.btn_refund,"已退款");

        }

        // Cash orders (status "3") hide the re-check button; others show it.
        helper.setVisible(R.id.btn_re_check,!dataBean.getCallback_status().equals("3"));
    }
}
