/*
 * Lists the goods inside a held order with picture, name and a price-times-quantity line.
 */
package com.lorsavo.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chanlaituan.mall.R;
import com.lorsavo.model.GoodsEntity;

import java.util.List;

public class PendingDetailAdapter extends BaseQuickAdapter<GoodsEntity.DataBean, BaseViewHolder> {
    public PendingDetailAdapter(List<GoodsEntity.DataBean> data) {
        super(R.layout.item_pending_detail, data);

    }


    @Override
    protected void convert(BaseViewHolder helper, GoodsEntity.DataBean item) {
        Glide.with(getContext()).load(item.getList_pic_url()).centerCrop()
                .into((ImageView) helper.getView(R.id.iv));
        // The line is "retail_price x shopNum" followed by the unit, with no number formatting,
        // e.g. 3.5, "2" and 个 give "3.5 x 2个".
        helper.setText(R.id.tv_name,item.getName()).setText(R.id.tv_num,item.getRetail_price()+" x "+item.getShopNum()+item.getGoods_unit());
    }
}
