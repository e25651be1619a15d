/*
 * Shows a message with a discount amount and colours the amount differently from the text around
 * it. The price comes in through the constructor and is formatted to two decimals when the view is
 * built. Touching outside the dialog does not close it; only a tap on the rl_layout view dismisses
 * it.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.lorsavo.model.GoodsEntity;
import com.king.zxing.R;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 描述：加入会员dialog
 */
public class JoinVipDialog extends Dialog {
    private Context context;
    private List<GoodsEntity.DataBean> mList;
    private OnItemClickListener onItemClickListener;
    /**
     * Always gives two decimals. For example, 5 becomes "5.00" and 3.456 becomes "3.46" under
     * DecimalFormat's default half-even rounding.
     */
    private DecimalFormat decimalTwoFormat = new DecimalFormat("0.00");
    private double price;

    public JoinVipDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(GoodsEntity.DataBean goods);
    }

    public JoinVipDialog(Context context, double price) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
        this.price = price;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_join_vip);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
    }

    private void initData() {

    }

    private void initView() {
        TextView tvDePrice = findViewById(com.chanlaituan.mall.R.id.tv_oper_message);
        String tips = "扫码加入会员立减";
        // The prefix length marks where the amount starts.
        int length = tips.length();
        // contents is the same message without the trailing unit character, so its length marks
        // where the amount ends. For price 5, the prefix has 8 characters, contents has 12 and
        // content has 13. That gives white for 0–8, red for 8–12 and white for 12–13.
        String contents = String.format("扫码加入会员立减%s", decimalTwoFormat.format(price));

        String content = String.format("扫码加入会员立减%s元", decimalTwoFormat.format(price));
        SpannableStringBuilder span = new SpannableStringBuilder(content);
        //部分字体颜色设置,还可以设置字体大小，其他属性
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#ffffff"));
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.parseColor("#DD001B"));
        ForegroundColorSpan colorSpan3 = new ForegroundColorSpan(Color.parseColor("#ffffff"));
        //设置给span对象，value为前景色
        span.setSpan(colorSpan1, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The red span covers only the formatted amount; the two white spans cover the prefix and
        // the unit character.
        span.setSpan(colorSpan2, length, contents.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(colorSpan3, contents.length(), content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        tvDePrice.setText(span);
        // This tap is the only way the dialog closes, since setCanceledOnTouchOutside is false.
        findViewById(com.chanlaituan.mall.R.id.rl_layout).setOnClickListener(v -> {
            dismiss();
        });
    }

    public JoinVipDialog setDatas(List<GoodsEntity.DataBean> datas) {
        this.mList = datas;
        return this;
    }
}
