/*
 * Builds the tab strip of held orders. Each tab reads "挂单" plus its 1-based position, and only the
 * chosen tab shows the underline and dark text.
 */
package com.lorsavo.adapter;

import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chanlaituan.mall.R;
import com.lorsavo.adapter.entity.PendingTitleInfo;

import java.util.List;

public class PendingAdapter extends BaseQuickAdapter<PendingTitleInfo, BaseViewHolder> {
    public PendingAdapter(List<PendingTitleInfo> data) {
        super(R.layout.item_pending, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, PendingTitleInfo item) {
        // The label follows the layout position, so tabs renumber after a removal, e.g. the third
        // tab reads 挂单3.
        helper.setText(R.id.tv, "挂单" + (helper.getLayoutPosition() + 1));
        helper.setVisible(com.king.zxing.R.id.line, item.isChoose());
        helper.setTextColor(R.id.tv, Color.parseColor(item.isChoose() ? "#333333" : "#cecece"));
    }
}
