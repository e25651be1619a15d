/*
 * Lists OrderOutEntity rows in a vertical RecyclerView and remembers the last row tapped. The
 * print button calls the listener and then closes; cancel just closes. The adapter is built from
 * mList in initView, so setDatas must come before the dialog is first shown. removeData removes
 * the tapped row from that same list and redraws. currentPosition changes only through row taps,
 * so removeData can act only after the dialog has been shown and a row tapped.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsavo.adapter.TodoOrderAdapter;
import com.lorsavo.model.OrderOutEntity;
import com.king.zxing.R;

import java.util.List;

public class OrderDialog extends Dialog {
    private Context context;
    private TodoOrderAdapter adapter;
    /**
     * This is the same list object the adapter reads, so removing an item from it and notifying
     * the adapter updates the rows. It stays null until setDatas is called.
     */
    private List<OrderOutEntity> mList;
    private OnItemClickListener onItemClickListener;
    /**
     * The row last tapped; -1 means no row is selected, so removeData does nothing.
     */
    private int currentPosition = -1;

    public OrderDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        //确定按钮被点击了的时候回调此方法
        void onItemClick();
    }

    public OrderDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_order);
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
        RecyclerView recyclerView = findViewById(com.chanlaituan.mall.R.id.recyclerview);
        //设置LayoutManager为LinearLayoutManager
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        //设置adapter
        adapter = new TodoOrderAdapter(com.chanlaituan.mall.R.layout.item_dialog_todo_order, mList);
        recyclerView.setAdapter(adapter);
        // A tap only records the position; nothing here highlights the row.
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> currentPosition = position);

        // The callback gets no row. The selection stays in currentPosition, which removeData uses.
        findViewById(com.chanlaituan.mall.R.id.btn_dialog_print).setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick();
            }
            dismiss();
        });

        findViewById(com.chanlaituan.mall.R.id.btn_dialog_cancel).setOnClickListener(v -> {
            dismiss();
        });
    }

    /**
     * Replaces the list reference only. An adapter that already exists keeps the list it was
     * created with.
     */
    public OrderDialog setDatas(List<OrderOutEntity> datas) {
        this.mList = datas;
        return this;
    }

    /**
     * Removes the row at currentPosition only when it is in range. The range check short-circuits,
     * so a negative position never touches mList. The removed row is no longer selected.
     */
    public void removeData() {
        if (currentPosition >= 0 && currentPosition < mList.size()) {
            mList.remove(currentPosition);
            currentPosition = -1;
            adapter.notifyDataSetChanged();
        }
    }
}
