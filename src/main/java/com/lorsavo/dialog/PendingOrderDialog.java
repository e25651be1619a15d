/*
 * Shows held orders as a horizontal strip of PendingTitleInfo titles, with the goods of the
 * selected order in a second horizontal list. The dialog owns mList and detailList, and each is
 * shared with one adapter. Every change is made in place and followed by notifyDataSetChanged.
 * Tapping a title marks it chosen and copies its goods into detailList. Delete removes the current
 * order and clear removes all orders; both report to OnClearClickListener. Next-pay removes the
 * selected order and hands its goods to OnNextClickListener. setDatas copies the caller's orders
 * in and can run before or after creation.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsavo.adapter.PendingAdapter;
import com.lorsavo.adapter.PendingDetailAdapter;
import com.lorsavo.adapter.entity.PendingTitleInfo;
import com.lorsavo.model.GoodsEntity;
import com.king.zxing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：挂单列表
 */
public class PendingOrderDialog extends Dialog {
    private Context context;
    private OnItemClickListener onItemClickListener;
    private OnNextClickListener onNextClickListener;
    private OnClearClickListener onClearClickListener;
    private PendingAdapter pendingAdapter;
    private PendingDetailAdapter adapter;
    /**
     * One instance for the dialog's whole life. setDatas clears and refills it instead of
     * replacing it, so pendingAdapter keeps seeing the current orders.
     */
    private List<PendingTitleInfo> mList = new ArrayList<>();
    /**
     * Holds the selected order's goods, copied in with addAll. Clearing it does not clear the
     * order's own list.
     */
    private List<GoodsEntity.DataBean> detailList = new ArrayList<>();
    /**
     * Both indices start at the first order; a tap sets both and a delete resets both.
     */
    private int removePosition = 0;
    /**
     * curPosition is the index that delete removes; removePosition is the index that next-pay
     * removes.
     */
    private int curPosition = 0;

    public PendingOrderDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public PendingOrderDialog setOnNextClickListener(OnNextClickListener onNextClickListener) {
        this.onNextClickListener = onNextClickListener;
        return this;
    }

    public PendingOrderDialog setOnClearClickListener(OnClearClickListener onClearClickListener) {
        this.onClearClickListener = onClearClickListener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(GoodsEntity.DataBean goods);
    }

    public interface OnNextClickListener {
        //下一步按钮被点击了的时候回调此方法
        void onNextResult(List<GoodsEntity.DataBean> goodsList, int position);
    }

    public interface OnClearClickListener {
        //删除或清空挂单后回调此方法
        void onResult(int count, int position);
    }

    public PendingOrderDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_pending_order);
        setCanceledOnTouchOutside(true);
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
    }

    private void initData() {

    }

    private void initView() {
        //头部
        RecyclerView recyclerView = findViewById(com.chanlaituan.mall.R.id.recycler_view_top);
        LinearLayoutManager manager1 = new LinearLayoutManager(context);
        manager1.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(manager1);
        pendingAdapter = new PendingAdapter(mList);
        recyclerView.setAdapter(pendingAdapter);

        // When setDatas ran before creation, detailList is still empty here, so the first order's
        // goods are loaded now. This path does not mark the first title chosen.
        if (!mList.isEmpty()) {
            detailList.clear();
            detailList.addAll(mList.get(0).getList());
        }

        RecyclerView recyclerView2 = findViewById(com.chanlaituan.mall.R.id.recyclerview);
        //设置LayoutManager为LinearLayoutManager
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView2.setLayoutManager(manager);
        //设置adapter
        adapter = new PendingDetailAdapter(detailList);
        recyclerView2.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Clears choose on every order and then sets it on the tapped one, so only that one is
        // chosen. Both indices move to the tapped order, and both lists are redrawn.
        pendingAdapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
            curPosition = position;
            removePosition = position;
            for (PendingTitleInfo item : mList) {
                item.setChoose(false);
            }
            mList.get(position).setChoose(true);
            detailList.clear();
            detailList.addAll(mList.get(position).getList());

            adapter.notifyDataSetChanged();
            pendingAdapter.notifyDataSetChanged();
        });
        Button deleteBtn = findViewById(com.chanlaituan.mall.R.id.btn_delete);
        // Removes the order at curPosition and shows the first remaining one, closing once none
        // are left. The callback gets the removed position.
        deleteBtn.setOnClickListener(v -> {
            // Example: with orders [A, B, C] and B tapped (curPosition 1), B is removed, both
            // indices go back to 0, A's goods are loaded and the callback gets onResult(2, 1).
            if (!mList.isEmpty()) {
                // The index is saved before curPosition is reset, so the callback reports the
                // position that was actually removed.
                int deleted = curPosition;
                detailList.clear();
                mList.remove(curPosition);
                curPosition = 0;
                removePosition = 0;
                pendingAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
                if (!mList.isEmpty()) {
                    detailList.addAll(mList.get(0).getList());
                } else {
                    // When the last order is deleted the dialog closes, but the callback below
                    // still runs, with count 0.
                    dismiss();
                }
                if (onClearClickListener != null) {
                    onClearClickListener.onResult(mList.size(), deleted);
                }
            }
        });

        Button clearBtn = findViewById(com.chanlaituan.mall.R.id.btn_clear);
        clearBtn.setOnClickListener(v -> {
            // Empties both lists and closes. The callback runs after dismiss with count 0 and
            // position -1.
            mList.clear();
            detailList.clear();
            pendingAdapter.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
            dismiss();
            if (onClearClickListener != null) {
                onClearClickListener.onResult(mList.size(), -1);
            }
        });

        Button btnPay = findViewById(com.chanlaituan.mall.R.id.btn_next_pay);
        btnPay.setOnClickListener(v -> {
            // The size check skips an empty list. The dialog closes either way.
            if (onNextClickListener != null && removePosition < mList.size()
            ) {
                // The order is removed from mList before the callback, while detailList still
                // holds its goods. The callback receives detailList itself, which is cleared right
                // after the callback returns. A caller that keeps that reference will later find
                // it empty.
                mList.remove(removePosition);
                onNextClickListener.onNextResult(detailList, removePosition);
                detailList.clear();
                adapter.notifyDataSetChanged();
                pendingAdapter.notifyDataSetChanged();
            }
            dismiss();
        });
    }

    /**
     * Resets both indices to 0, clears choose on each incoming item and copies the items into
     * mList. The caller's item objects are shared, not duplicated. Once the dialog is created and
     * the list is not empty, the first order is marked chosen and its goods are shown.
     */
    public PendingOrderDialog setDatas(List<PendingTitleInfo> datas) {
        curPosition = 0;
        removePosition = 0;
        this.mList.clear();
        for (int i = 0; i < datas.size(); i++) {
            datas.get(i).setChoose(false);
        }
        this.mList.addAll(datas);
        if (adapter != null && !mList.isEmpty()) {
            detailList.clear();
            this.mList.get(0).setChoose(true);
            detailList.addAll(this.mList.get(0).getList());

            adapter.notifyDataSetChanged();
        }
        if (pendingAdapter != null) {
            pendingAdapter.notifyDataSetChanged();
        }
        return this;
    }

    /**
     * Redraws only the goods list, not the title strip. Does nothing before the dialog is created.
     */
    public void notifyPendingAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
