/*
 * Lets the user pick a weighed goods item. initData posts an empty key to GOODS_INFO and keeps in
 * allList only goods whose is_delete is 1. showList copies into mList the goods that match any
 * colon-separated label in searchKeys, and falls back to all of allList when none match. Each
 * setSearchKeys call reruns that filter over whatever allList holds, so labels may arrive before
 * or after the reply. A tap hands the mList item to the listener and closes the dialog.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.chanlaituan.mall.R;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.GoodsEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picks the goods on the scale from the shop's weighed goods (is_delete == 1). Labels from the
 * classifier ("a:b") narrow the list to the goods with that bar code or with the label in their name.
 */
public class ScaleSearchDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(GoodsEntity.DataBean data);
    }

    private final Context context;
    /** All weighed goods from the server; mList is what is shown. */
    private final List<GoodsEntity.DataBean> allList = new ArrayList<>();
    private final List<GoodsEntity.DataBean> mList = new ArrayList<>();
    /**
     * Bound to mList, so showList's in-place refills appear after notifyDataSetChanged.
     */
    private CommonSearchDialog.GoodsAdapter adapter;
    private OnItemClickListener onItemClickListener;
    private TextView tvWeight;
    /**
     * The last weight given, kept so onCreate can show a value set before the views existed.
     */
    private String weight = "";
    /**
     * Labels separated by ':'; an empty string means no filter.
     */
    private String searchKeys = "";

    public ScaleSearchDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    public ScaleSearchDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scale_search);
        setCanceledOnTouchOutside(true);
        tvWeight = findViewById(R.id.tv_scale_jz);
        findViewById(R.id.btn_scale_close).setOnClickListener(v -> dismiss());
        RecyclerView recyclerView = findViewById(R.id.rv_scale_goods);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new CommonSearchDialog.GoodsAdapter(mList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((a, view, position) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(mList.get(position));
            }
            dismiss();
        });
        // A setJZNumber call made before show() only stored the value, since tvWeight was null
        // then; it is shown here.
        if (!weight.isEmpty()) {
            setJZNumber(weight);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Two thirds of the screen width, e.g. 1920 px gives a 1280 px dialog.
        DialogWindow.center(this, context.getResources().getDisplayMetrics().widthPixels * 2 / 3);
    }

    /** Shows the current weight in grams. */
    public void setJZNumber(String number) {
        weight = number;
        if (tvWeight != null) {
            // e.g. "125.5" shows as "重量：125.5g".
            tvWeight.setText("重量：" + number + "g");
        }
    }

    /** Reloads the weighed goods; an empty key asks the server for all goods. */
    public void initData() {
        // Resets the labels and shows an empty list straight away, so no old goods can be picked
        // while loading. Labels set before this call are lost, so call setSearchKeys after
        // initData.
        searchKeys = "";
        allList.clear();
        showList();
        HashMap<String, String> params = new HashMap<>();
        params.put("key", "");
        EasyHttp.post((AppCompatActivity) context).api(ServerApi.GOODS_INFO)
                .body(new JsonBody(GsonUtils.toJson(params)))
                .request(new OnHttpListener<GoodsEntity>() {
                    @Override
                    public void onSucceed(GoodsEntity result) {
                        allList.clear();
                        if (result.getData() != null) {
                            for (GoodsEntity.DataBean bean : result.getData()) {
                                // Goods sold by count are dropped; only is_delete == 1 goods can
                                // be picked.
                                if (bean.getIs_delete() == 1) {
                                    allList.add(bean);
                                }
                            }
                        }
                        // Applies the labels as they stand now, including ones set while the
                        // request was pending.
                        showList();
                    }

                    @Override
                    public void onFail(Exception e) {
                        // allList stays empty here, so the list shows nothing.
                        BKBApplication.showToast(e.getMessage());
                    }
                });
    }

    public void setSearchKeys(String keys) {
        // null is treated as no filter.
        searchKeys = keys == null ? "" : keys;
        showList();
    }

    /** Keeps the goods a label names; all of them when no label matches. */
    private void showList() {
        mList.clear();
        for (GoodsEntity.DataBean bean : allList) {
            // e.g. "apple:6901234" gives "apple" and "6901234". A goods is kept if its bar code
            // equals 6901234 or its name contains "apple". break adds a goods only once even when
            // several labels match.
            for (String key : searchKeys.split(":")) {
                // Empty pieces, from "" or "a::b", never match. String.valueOf turns a null name
                // into "null", so contains does not throw.
                if (!key.isEmpty() && (key.equals(bean.getGoods_sn()) || String.valueOf(bean.getName()).contains(key))) {
                    mList.add(bean);
                    break;
                }
            }
        }
        if (mList.isEmpty()) {
            // With no labels or no match, all weighed goods are shown rather than an empty list.
            mList.addAll(allList);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
