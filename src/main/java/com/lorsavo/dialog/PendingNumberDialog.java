/*
 * Picks a quantity using an edit field plus minus and plus buttons. All three keep the number
 * field and the text in step. The buttons change number and rewrite the text. A text watcher
 * parses typed text back into number. Confirm passes number as a decimal string to the listener
 * and closes. setNumber can be called before or after the dialog is created. Dismiss hides the
 * soft keyboard.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.gs.keyboard.SecurityEditText;
import com.lorsavo.model.GoodsEntity;
import com.king.zxing.R;

import java.util.List;

/**
 * 描述：挂单商品数量
 */
public class PendingNumberDialog extends Dialog {
    private Context context;
    private List<GoodsEntity.DataBean> mList;
    private SecurityEditText etNumber;
    private OnItemClickListener onItemClickListener;
    /**
     * Starts at 1. The minus button never takes it below 1, but typing can set any value that
     * Long.parseLong accepts, including 0.
     */
    private Long number = 1L;

    public PendingNumberDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        //确定按钮被点击了的时候回调此方法
        void onItemClick(String number);
    }

    public PendingNumberDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_pending_num);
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
        etNumber = findViewById(com.chanlaituan.mall.R.id.et_number);
        // Shows the current number, for example a value given to setNumber before the dialog was
        // shown. The watcher is registered later, so this first fill is not parsed.
        etNumber.setText(String.valueOf(number));
        TextView tvReduce = findViewById(com.chanlaituan.mall.R.id.tv_number_reduce);
        TextView tvAdd = findViewById(com.chanlaituan.mall.R.id.tv_number_add);
        tvReduce.setOnClickListener(v -> {
            // At 1 the value stays the same, but the field is still rewritten.
            if (number > 1) {
                number--;
            }
            etNumber.setText(String.valueOf(number));
        });
        tvAdd.setOnClickListener(v -> {
            // There is no upper bound. The setText below fires the watcher, which parses the same
            // value back, so number and the text stay equal.
            number++;
            etNumber.setText(String.valueOf(number));
        });
        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text leaves number at its last value. For example, if the field holds 5
                // and the user deletes it, confirm still reports "5".
                if (!s.toString().isEmpty()) {
                    number = Long.parseLong(s.toString());
                }
            }
        });

        findViewById(com.chanlaituan.mall.R.id.tv_cancel).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(com.chanlaituan.mall.R.id.tv_sure).setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // Sends the parsed number, not the raw field text.
                onItemClickListener.onItemClick(String.valueOf(number));
            }
            dismiss();
        });
    }

    /**
     * Before onCreate, only the field is stored and initView shows it later. After onCreate, the
     * text is rewritten and the watcher parses it back into number.
     */
    public void setNumber(Long number) {
        this.number = number;
        if (etNumber != null) {
            etNumber.setText(String.valueOf(number));
        }
    }

    @Override
    public void dismiss() {
        // Hides the keyboard while the field is still attached, then closes.
        hideInputManager(context, etNumber);
        super.dismiss();
    }

    public static void hideInputManager(Context mContext, View v) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null && imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
