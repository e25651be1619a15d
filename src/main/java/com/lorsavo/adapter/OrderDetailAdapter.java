/*
 * Supplies rows for a list of ordered goods through a ListView-style BaseAdapter. Each row shows
 * the goods picture, the retail price after "￥" and the quantity as "x<number>". getView inflates
 * item_checkout_order_detail only when it has no view to recycle, and stores the looked-up child
 * views in a ViewHolder tag so later binds skip findViewById.
 */
package com.lorsavo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chanlaituan.mall.R;
import com.lorsavo.model.OrderDetailInfo;

import java.util.List;

public class OrderDetailAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<OrderDetailInfo.DataBean.OrderGoodsBean> list;
    private Context mContext;

    public OrderDetailAdapter(Context context, List<OrderDetailInfo.DataBean.OrderGoodsBean> list) {
        this.list = list;
        mInflater = LayoutInflater.from(context);
        this.mContext=context;
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        if (list == null)
            return 0;

        return list.size();

    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is nothing to recycle, so the row is inflated and its
        // views cached in a new holder; otherwise the holder comes back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_checkout_order_detail, null);
            holder = new ViewHolder();
            holder.ivGoods = (ImageView) convertView.findViewById(R.id.iv_item_goods);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_item_price);
            holder.tvGoodsNum = (TextView) convertView.findViewById(R.id.tv_item_goods_num);

            holder.wholesView = convertView;


            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderDetailInfo.DataBean.OrderGoodsBean data = list.get(position);

        // The image load is tied to the context passed to the constructor.
        Glide.with(mContext)
                .load(data.getList_pic_url()).centerCrop()
                .into(holder.ivGoods);

        holder.tvPrice.setText("￥" + data.getRetail_price());
        holder.tvGoodsNum.setText("x" + data.getNumber());
        return convertView;
    }

    public final class ViewHolder {
        View wholesView;
        public ImageView ivGoods;
        public TextView tvPrice, tvGoodsNum;

    }


}
