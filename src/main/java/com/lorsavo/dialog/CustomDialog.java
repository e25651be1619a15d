/*
 * Runs a supplier search dialog. A keyword from the box, or one passed to initData, is posted as
 * JSON to MERCHANT_SUPPLIER. The reply refills the shared mList, and the adapter redraws from it.
 * Tapping a row hands that supplier to the listener and closes the dialog. onCreate builds the
 * views and the adapter, so before show() initData can only fill mList; the adapter shows that
 * list once it is built.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chanlaituan.mall.R;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.SupplierEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Supplier search: the keyword is sent as {key} to MERCHANT_SUPPLIER, a tapped supplier is handed
 * on.
 */
public class CustomDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(SupplierEntity.DataBean item);
    }

    /**
     * Kept for the layout manager, the screen width and the request. initData casts it to
     * AppCompatActivity, so a non-activity context throws ClassCastException there.
     */
    private final Context context;
    /**
     * The adapter is given this very list object in onCreate, so results are cleared and added in
     * place rather than assigned as a new list.
     */
    private final List<SupplierEntity.DataBean> mList = new ArrayList<>();
    private BaseQuickAdapter<SupplierEntity.DataBean, BaseViewHolder> adapter;
    /**
     * May be null; a tap then only closes the dialog.
     */
    private OnItemClickListener onItemClickListener;
    private EditText etKey;

    public CustomDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    public CustomDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_supplier);
        setCanceledOnTouchOutside(true);
        etKey = findViewById(R.id.et_supplier_key);
        // Sends whatever is in the box; initData trims it and writes the trimmed text back.
        findViewById(R.id.btn_supplier_search).setOnClickListener(v -> initData(etKey.getText().toString()));
        RecyclerView recyclerView = findViewById(R.id.rv_supplier);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BaseQuickAdapter<SupplierEntity.DataBean, BaseViewHolder>(R.layout.item_common_search, mList) {
            @Override
            protected void convert(BaseViewHolder holder, SupplierEntity.DataBean item) {
                // The shared row layout has a price view; it is hidden because a supplier row
                // shows only a name.
                holder.setText(R.id.tv_item_name, item.getSupplier_name()).setGone(R.id.tv_item_price, true);
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((a, view, position) -> {
            if (onItemClickListener != null) {
                // position indexes mList, the adapter's own list, so the tapped row and the
                // supplier handed on match.
                onItemClickListener.onItemClick(mList.get(position));
            }
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Half the screen width, e.g. a 1920 px wide screen gives a 960 px dialog.
        DialogWindow.center(this, context.getResources().getDisplayMetrics().widthPixels / 2);
    }

    /** Searches the suppliers; call after show(). */
    public void initData(String keyword) {
        // A null keyword becomes an empty key; "  abc " becomes "abc".
        String key = keyword == null ? "" : keyword.trim();
        // etKey is null before onCreate. The equals check skips setText when the box already holds
        // the trimmed key.
        if (etKey != null && !etKey.getText().toString().equals(key)) {
            etKey.setText(key);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        EasyHttp.post((AppCompatActivity) context).api(ServerApi.MERCHANT_SUPPLIER)
                .body(new JsonBody(GsonUtils.toJson(params)))
                .request(new OnHttpListener<SupplierEntity>() {
                    @Override
                    public void onSucceed(SupplierEntity result) {
                        // Old results are dropped first, so a reply with null data leaves the list
                        // empty and triggers the toast below.
                        mList.clear();
                        if (result.getData() != null) {
                            mList.addAll(result.getData());
                        }
                        // The adapter is null until onCreate has run; mList still holds the
                        // results for it.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        if (mList.isEmpty()) {
                            BKBApplication.showToast("未找到供货商");
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // On failure mList is left as it was, so the previous results stay on
                        // screen.
                        BKBApplication.showToast(e.getMessage());
                    }
                });
    }
}
