/*
 * Shows goods in a RecyclerView; tapping a row hands that DataBean to the listener and then closes
 * the dialog. With type "1" the search bar is shown: search() posts the typed key to
 * ServerApi.GOODS_INFO and refills the list from the reply, and a tapped item is first given the
 * quantity field's text as its shop number. GoodsAdapter is built over mList itself, so every
 * update clears and refills that one list in place and then notifies the adapter.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.lorsavo.model.GoodsEntity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Goods picker. Type "1" searches the server by the typed name and puts the typed quantity in
 * shopNum; otherwise it shows the list given by setDatas.
 */
public class CommonSearchDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(GoodsEntity.DataBean data);
    }

    private final Context context;
    private final String type;
    private final List<GoodsEntity.DataBean> mList = new ArrayList<>();
    private GoodsAdapter adapter;
    private OnItemClickListener onItemClickListener;
    private EditText etKey;
    private EditText etNum;

    public CommonSearchDialog(String type, Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
        this.type = type;
    }

    public CommonSearchDialog(Context context) {
        // The default type "0" hides the search bar, so the list comes only from setDatas.
        this("0", context);
    }

    /**
     * Can be called before the dialog is shown: the adapter is still null then, and onCreate
     * builds it over the list already filled. datas must not be null.
     */
    public CommonSearchDialog setDatas(List<GoodsEntity.DataBean> datas) {
        mList.clear();
        mList.addAll(datas);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public CommonSearchDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_search);
        setCanceledOnTouchOutside(true);
        etKey = findViewById(R.id.et_search_key);
        etNum = findViewById(R.id.et_search_num);
        findViewById(R.id.ll_search).setVisibility("1".equals(type) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_search).setOnClickListener(v -> search());
        findViewById(R.id.btn_search_close).setOnClickListener(v -> dismiss());

        RecyclerView recyclerView = findViewById(R.id.rv_search);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new GoodsAdapter(mList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((a, view, position) -> {
            GoodsEntity.DataBean item = mList.get(position);
            if ("1".equals(type)) {
                String num = etNum.getText().toString().trim();
                // An empty quantity field gives "1"; any other text is stored as typed, without
                // checking that it is a number. The item object itself is changed.
                item.setShopNum(TextUtils.isEmpty(num) ? "1" : num);
            }
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item);
            }
            // The listener runs before dismiss, with the updated item.
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passes two thirds of the screen width in pixels, for example 720 for a 1080-pixel-wide
        // screen.
        DialogWindow.center(this, context.getResources().getDisplayMetrics().widthPixels * 2 / 3);
    }

    private void search() {
        String key = etKey.getText().toString().trim();
        if (key.isEmpty()) {
            BKBApplication.showToast("请输入商品名称");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        // context must be an AppCompatActivity, or this cast throws. The body sent is {"key":
        // typed text}.
        EasyHttp.post((AppCompatActivity) context).api(ServerApi.GOODS_INFO)
                .body(new JsonBody(GsonUtils.toJson(params)))
                .request(new OnHttpListener<GoodsEntity>() {
                    @Override
                    public void onSucceed(GoodsEntity result) {
                        List<GoodsEntity.DataBean> data = result.getData();
                        // A null data list is treated as empty, so the not-found toast is shown.
                        setDatas(data == null ? new ArrayList<>() : data);
                        if (mList.isEmpty()) {
                            BKBApplication.showToast("未找到商品：" + key);
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // Shows the exception's message as it is.
                        BKBApplication.showToast(e.getMessage());
                    }
                });
    }

    /** One goods row: name and price (per 斤 for weighed goods). Also used by ScaleSearchDialog. */
    static class GoodsAdapter extends BaseQuickAdapter<GoodsEntity.DataBean, BaseViewHolder> {
        private final DecimalFormat dFormat = new DecimalFormat("0.00");

        GoodsAdapter(List<GoodsEntity.DataBean> data) {
            super(R.layout.item_common_search, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, GoodsEntity.DataBean item) {
            // An item whose is_delete equals 1 is shown as weighed goods.
            boolean weighed = item.getIs_delete() == 1;
            // For weighed goods the unit price is multiplied by 500: 0.03 gives "￥15.00/斤". Other
            // goods show the price alone: 12.5 gives "￥12.50".
            holder.setText(R.id.tv_item_name, item.getName())
                    .setText(R.id.tv_item_price, "￥" + dFormat.format(item.getUnit_price() * (weighed ? 500 : 1))
                            + (weighed ? "/斤" : ""));
        }
    }
}
