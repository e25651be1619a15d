/*
 * Binds each cart line to a cashier row showing picture, quantity, prices, name with promotion, a
 * buy-N-get-one badge and the line total. Rows with is_delete == 1 are weighed goods, so their
 * quantity is divided by 500 and shown in 斤, and their shown prices are multiplied by 500. The
 * isVip flag, set through setVip, decides the member-price colour and whether the total uses
 * retail_price or unit_price. The total charges only paid units, because calc removes the gift
 * units first.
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

public class CashierVAdapter extends BaseQuickAdapter<GoodsEntity.DataBean, BaseViewHolder> {
    /**
     * Two fixed decimals for every amount and weight, e.g. 2.5 becomes "2.50".
     */
    DecimalFormat dFormat = new DecimalFormat("0.00");

    /**
     * Read on every bind, but setVip does not refresh the list, so rows already on screen change
     * only when they are bound again.
     */
    private boolean isVip=false;

    public CashierVAdapter(List<GoodsEntity.DataBean> data) {
        super(R.layout.item_cashier_detail, data);
    }

    public void setVip(boolean vip){
        isVip=vip;
    }

    @Override
    protected void convert(BaseViewHolder helper, GoodsEntity.DataBean item) {
        Glide.with(getContext()).load(item.getList_pic_url()).centerCrop().
                into((ImageView) helper.getView(R.id.iv_item_goods));

        if (!TextUtils.isEmpty(item.getShopNum())){
                if ((item.getIs_delete()==1)){ //计重
                    if (StringUtil.isNumber(item.getShopNum())){
                        double shopN=Double.parseDouble(item.getShopNum());
                        // Weighed goods: e.g. shopNum "750" gives 750/500 = 1.5, shown as "1.50斤".
                        // A non-numeric value shows "0斤", and an empty shopNum leaves the view
                        // untouched.
                        helper.setText(R.id.tv_goods_num,  dFormat.format(shopN/500)+"斤");
                    }else {
                        helper.setText(R.id.tv_goods_num,  "0斤");
                    }

                }else {
                    helper.setText(R.id.tv_goods_num,  item.getShopNum() + item.getGoods_unit());
                }
        }

        // For weighed goods both prices are multiplied by 500 before display, e.g. unit_price 0.02
        // shows as "原价：10.00".
        helper.setText(R.id.tv_goods_code, "" + item.getGoods_sn())
                .setText(R.id.tv_goods_price, "原价：" + ((item.getIs_delete()==1)?dFormat.format(item.getUnit_price()*500):dFormat.format(item.getUnit_price())))
                .setText(R.id.tv_goods_real_price, "会员：" + ((item.getIs_delete()==1)?dFormat.format(item.getRetail_price()*500):dFormat.format(item.getRetail_price())))
                .setText(R.id.tv_goods_real_stock, "库存：" + item.getGoods_number());
        // The member price is highlighted only in VIP mode, and selected rows (isChoose) get a
        // grey background instead of white.
        helper.setTextColor(R.id.tv_goods_real_price, isVip ? helper.itemView.getContext().getResources().getColor(R.color.color_FB7D00) : helper.itemView.getContext().getResources().getColor(R.color.color_black));
        helper.setBackgroundColor(R.id.layout, item.isChoose() ? helper.itemView.getContext().getResources().getColor(R.color.color_grey_cecece) : helper.itemView.getContext().getResources().getColor(R.color.color_white_ffffff));

        if(!TextUtils.isEmpty(item.getPromotion_desc())) {
            int length = item.getName().length();
            String content = item.getName() + String.format("(%s)", item.getPromotion_desc());
            SpannableStringBuilder builder = new SpannableStringBuilder(content);
            ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.parseColor("#333333"));
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#E10602"));
            builder.setSpan(blackSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The name is dark grey and the "(promotion)" suffix is red, running from the end of
            // the name to the end of the text.
            builder.setSpan(redSpan, length, content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            helper.setText(R.id.tv_goods_name, builder);
        }else {
            helper.setText(R.id.tv_goods_name, item.getName());
        }

        if (item.getGift_num()!=null&&item.getGift_num()!=0){
            helper.setVisible(R.id.tv_gift,true);
            helper.setText(R.id.tv_gift,String.format("买%s赠1",item.getGift_num()));

        }else {
            helper.setVisible(R.id.tv_gift,false);
        }

        helper.setGone(R.id.ic_no_discount, item.getPromotion_tag() == 0);

        // The gift deduction and the total are computed only when shopNum passes
        // StringUtil.isNumber; otherwise tv_total_price keeps its previous text.
        if (StringUtil.isNumber(item.getShopNum())){
            String shopNum = item.getShopNum();
            if (item.getGift_num()!=null&&item.getGift_num()!=0){
                int shop=Integer.parseInt(item.getShopNum());
                // gift is the number of free units, e.g. shopNum 7 with gift_num 3 gives calc = 6
                // paid units, so 1 is free. shopNum is parsed as an int here.
                int gift= shop-calc(Integer.parseInt(item.getShopNum()),item.getGift_num());
                shopNum=calc(Integer.parseInt(item.getShopNum()),item.getGift_num())+"";

                helper.setVisible(R.id.tv_gift_num,true).setText(R.id.tv_gift_num,String.format("赠:%s",gift));
            }else {
                helper.setVisible(R.id.tv_gift_num,false);
            }
            // Total = price × paid units, using retail_price for VIP and unit_price otherwise.
            // Unlike the shown prices, no ×500 is applied for weighed goods.
            helper.setText(R.id.tv_total_price, "￥" + ((isVip)?dFormat.format(item.getRetail_price()* Double.parseDouble(shopNum)):dFormat.format(item.getUnit_price()* Double.parseDouble(shopNum))));


        }
    }


    /**
     *
     * @param gift 满几赠一
     * @param quantity 传入需要需要多少商品
     * @return 实际支付几件（赠送不计算其中）
     */
    private int calc(int quantity,int gift) {
        // Finds the smallest paid count i with i + i/gift >= quantity, so the paid units plus the
        // free units they earn cover the request. Trace quantity 7, gift 3: i = 3 to 5 earn one
        // free unit (totals 4 to 6, all under 7), and i = 6 earns two (8 >= 7), so 6 is returned.
        // If quantity < gift, no i reaches gift and quantity itself comes back, e.g. quantity 2,
        // gift 3 returns 2. gift must be non-zero, and callers check gift_num != 0 first.
        int i = 0;
        int count = quantity;
        for (i = 0; i <= quantity; i++) {
            count=i;
            if (i>=gift){
               int freeCount=i/gift;
               if (freeCount+i>=quantity){
                   count=i;
                   break;
               }
            }
        }
        return count;
    }
}
