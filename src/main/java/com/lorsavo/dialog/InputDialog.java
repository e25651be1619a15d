/*
 * Shows a dialog with one text field and returns what the user typed to a callback. The setters
 * only store the title, hint, button label and prefilled text in fields. initView, which runs from
 * onCreate, copies those fields into the views, so the setters must be called before the dialog is
 * first shown. Confirm with empty input shows a toast and keeps the dialog open. Otherwise confirm
 * calls the listener and dismisses. Every dismiss hides the soft keyboard first.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.gs.keyboard.SecurityEditText;
import com.king.zxing.R;

public class InputDialog extends Dialog {
    private Context context;
    private TextView tvTitle;
    private TextView btnSure;
    private SecurityEditText etNumber;
    private OnItemClickListener onItemClickListener;

    public InputDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        //确定按钮被点击了的时候回调此方法
        void onItemClick(String number);
    }

    /**
     * Only stores the value. A call made after the dialog has been created does not change the
     * title shown, because only initView reads the field.
     */
    public InputDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public InputDialog setEtHint(String hint) {
        this.hint = hint;
        return this;
    }

    public InputDialog setBtnName(String name) {
        this.name = name;
        return this;
    }

    public InputDialog setEtText(String text) {
        this.etText = text;
        return this;
    }

    private String title;
    private String hint;
    private String name;
    private String etText;

    public InputDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_input);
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
        tvTitle = findViewById(com.chanlaituan.mall.R.id.tv_title);
        findViewById(com.chanlaituan.mall.R.id.tv_cancel).setOnClickListener(v -> {
            dismiss();
        });
        btnSure = findViewById(com.chanlaituan.mall.R.id.tv_sure);
        // Unlike the other three values, the hint is applied even when it is null or empty.
        etNumber.setHint(hint);
        // A null or empty title leaves the layout's own text in place; the button label and
        // prefill below work the same way.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(name)) {
            btnSure.setText(name);
        }
        if (!TextUtils.isEmpty(etText)) {
            etNumber.setText(etText);
        }
        btnSure.setOnClickListener(v -> {
            // The text is not trimmed, so input made only of spaces passes this check.
            if (etNumber.getText().toString().isEmpty()) {
                Toast.makeText(context, "请输入条形码/助记词/商品名称", Toast.LENGTH_SHORT).show();
                return;
            }
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(etNumber.getText().toString());
            }
            // The dialog closes after confirm whether or not a listener is set.
            dismiss();
        });
    }

    /**
     * The keyboard is hidden before super.dismiss, while etNumber still belongs to the dialog's
     * window. etNumber is null if dismiss runs before onCreate, and hideInputManager then skips
     * the call.
     */
    @Override
    public void dismiss() {
        hideInputManager(context, etNumber);
        super.dismiss();
    }

    /**
     * Hides the soft keyboard for the window that holds v. Does nothing when v or the input method
     * service is null.
     */
    public static void hideInputManager(Context mContext, View v) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null && imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
