/*
 * Binds the goods of one sale as nested rows with picture, name and count, and registers the
 * re-print button as a child-click view.
 */
package com.lorsavo.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chanlaituan.mall.R;
import com.lorsavo.model.GoodsListBean;

import java.util.List;

public class SaleChildAdapter extends BaseQuickAdapter<GoodsListBean, BaseViewHolder> {
    public SaleChildAdapter(List<GoodsListBean> data) {
        super(R.layout.item_sale_child, data);
        addChildClickViewIds(
                R.id.btn_re_print
        );
    }

    @Override
    protected void convert(BaseViewHolder helper, GoodsListBean dataBean) {
        ImageView iv = helper.getView(R.id.iv_sale_item_child_goods);
        // Glide.with(iv) scopes the load to the image view, so the load follows that view's
        // lifecycle.
        Glide.with(iv).load(dataBean.getList_pic_url()).into(iv);
        // e.g. number 3 renders as "共3件商品".
        helper.setText(R.id.tv_item_child_goods_name,dataBean.getGoods_name()).setText(R.id.tv_item_child_goods_num,String.format("共%s件商品",dataBean.getNumber()));
    }
}
