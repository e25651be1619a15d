/*
 * Binds goods rows for a stock-entry cashier screen, reusing the cashier row layout but showing
 * extra_price, labelled 入库价, alongside the member price (retail_price). Weighed goods (is_delete
 * == 1) show their quantity divided by 500 in 斤 and their prices multiplied by 500. The line total
 * multiplies extra_price by the full shopNum; gift_num appears only as a badge and no units are
 * deducted.
 */
package com.lorsavo.adapter;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chanlaituan.mall.R;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.util.StringUtil;

import java.text.DecimalFormat;
import java.util.List;

public class CashierVInputAdapter extends BaseQuickAdapter<GoodsEntity.DataBean, BaseViewHolder> {
    /**
     * Two fixed decimals for all prices, weights and totals, e.g. 12.5 becomes "12.50".
     */
    DecimalFormat dFormat = new DecimalFormat("0.00");

    public CashierVInputAdapter(List<GoodsEntity.DataBean> data) {
        super(R.layout.item_cashier_detail, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, GoodsEntity.DataBean item) {
        Glide.with(getContext()).load(item.getList_pic_url()).centerCrop().
                into((ImageView) helper.getView(R.id.iv_item_goods));

        if (!TextUtils.isEmpty(item.getShopNum())) {
            if ((item.getIs_delete() == 1)) { //计重
                if (StringUtil.isNumber(item.getShopNum())) {
                    double shopN = Double.parseDouble(item.getShopNum());
                    // e.g. shopNum "1250" gives 2.5, shown as "2.50斤". Non-numeric values show
                    // "0斤", and an empty shopNum leaves the view untouched.
                    helper.setText(R.id.tv_goods_num, dFormat.format(shopN / 500) + "斤");
                } else {
                    helper.setText(R.id.tv_goods_num, "0斤");
                }
            } else {
                helper.setText(R.id.tv_goods_num, item.getShopNum() + item.getGoods_unit());
            }
        }
        int slength = item.getGoods_sn().length();
        // Codes longer than five characters show as "*" followed by their last six characters;
        // shorter codes show whole.
        // slength > 5 guarantees that substring(slength - 6) starts at index 0 or later.
        helper.setText(R.id.tv_goods_code, "" + (slength > 5 ? "*" + item.getGoods_sn().substring(slength - 6, slength) : item.getGoods_sn()))
                .setText(R.id.tv_goods_real_price, "入库价：" + (item.getIs_delete() == 1 ? dFormat.format(item.getExtra_price() * 500) : dFormat.format(item.getExtra_price())))
                .setText(R.id.tv_goods_price, "会员：" + (item.getIs_delete() == 1 ? dFormat.format(item.getRetail_price() * 500) : dFormat.format(item.getRetail_price())))

                .setText(R.id.tv_goods_real_stock, "" + item.getGoods_number());
        // tv_goods_real_price holds the 入库价 line set above. The second setTextColor call runs
        // last, so that line shows in red.
        helper.setTextColor(R.id.tv_goods_real_price, helper.itemView.getContext().getResources().getColor(R.color.color_FB7D00));
        helper.setTextColor(R.id.tv_goods_real_price, helper.itemView.getContext().getResources().getColor(R.color.color_red_FF0000));
        // Selected rows (isChoose) get a grey background and others white. Both branches set it
        // because rows are recycled.
        helper.setBackgroundColor(R.id.layout, item.isChoose() ? helper.itemView.getContext().getResources().getColor(R.color.color_grey_cecece) : helper.itemView.getContext().getResources().getColor(R.color.color_white_ffffff));

        if (!TextUtils.isEmpty(item.getPromotion_desc())) {
            int length = item.getName().length();
            String content = item.getName() + String.format("(%s)", item.getPromotion_desc());
            SpannableStringBuilder builder = new SpannableStringBuilder(content);
            ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.parseColor("#333333"));
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#E10602"));
            builder.setSpan(blackSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The name is dark grey and the "(promotion)" suffix red. EXCLUSIVE_INCLUSIVE lets the
            // red span extend over text inserted at its end.
            builder.setSpan(redSpan, length, content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            helper.setText(R.id.tv_goods_name, builder);
        } else {
            helper.setText(R.id.tv_goods_name, item.getName());
        }

        // gift_num is boxed, so both null and 0 hide the "买N赠1" badge.
        if (item.getGift_num() != null && item.getGift_num() != 0) {
            helper.setVisible(R.id.tv_gift, true);
            helper.setText(R.id.tv_gift, String.format("买%s赠1", item.getGift_num()));

        } else {
            helper.setVisible(R.id.tv_gift, false);
        }

        // The icon is gone when promotion_tag is 0 and visible for any other value.
        helper.setGone(R.id.ic_no_discount, item.getPromotion_tag() == 0);

        if (StringUtil.isNumber(item.getShopNum())) {
            String shopNum = item.getShopNum();
            // e.g. extra_price 0.8 with shopNum "5" gives "￥4.00". For weighed goods the ×500 used
            // for the shown price is not applied, and the total is updated only when shopNum is
            // numeric.
            helper.setText(R.id.tv_total_price, "￥" + (dFormat.format(item.getExtra_price() * Double.parseDouble(shopNum))));

        }
    }


    /**
     * @param gift 满几赠一
     * @param quantity 传入需要需要多少商品
     * @return 实际支付几件（赠送不计算其中）
     */
    private int calc(int quantity, int gift) {
        int i = 0;
        int count = quantity;
        for (i = 0; i <= quantity; i++) {
            count = i;
            if (i >= gift) {
                int freeCount = i / gift;
                if (freeCount + i >= quantity) {
                    count = i;
                    break;
                }
            }
        }
        return count;
    }
}
