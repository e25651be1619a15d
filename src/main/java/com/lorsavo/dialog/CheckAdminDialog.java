/*
 * Shows a small input dialog with a SecurityEditText and cancel and confirm actions, and reports
 * non-empty entered text to an optional listener before closing. Empty input only shows a toast
 * and keeps the dialog open. Every dismissal first hides the soft keyboard for the input field.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.gs.keyboard.SecurityEditText;
import com.king.zxing.R;

public class CheckAdminDialog extends Dialog {

    private Context context;
    private SecurityEditText etNumber;
    private int showType = 1 ;

    public interface OnItemClickListener {
        void onItemClick(String type);
    }

    private OnItemClickListener onItemClickListener;

    public CheckAdminDialog(Context context) {
        // Uses a dialog theme from the com.king.zxing resources, while the layout and views come
        // from the app's own resources.
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    /**
     * Returns this so the listener can be set in a chain before show().
     */
    public CheckAdminDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_check_admin);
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
        TextView tvTitle = findViewById(com.chanlaituan.mall.R.id.tv_title);
        findViewById(com.chanlaituan.mall.R.id.tv_cancel).setOnClickListener(v -> dismiss());
        findViewById(com.chanlaituan.mall.R.id.tv_sure).setOnClickListener(v -> {
            // Text is passed exactly as typed, including spaces; only a completely empty field is
            // refused.
            if (!etNumber.getText().toString().isEmpty()) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(etNumber.getText().toString());
                }
                dismiss();
            } else {
                Toast.makeText(context, "请输入", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void dismiss() {
        // Hides the keyboard before the window goes away, since hiding needs the field's window
        // token; etNumber is null if onCreate never ran, which hideInputManager tolerates.
        hideInputManager(context, etNumber);
        super.dismiss();
    }

    /**
     * Does nothing when either the view or the input method service is missing.
     */
    public static void hideInputManager(Context context, View editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (editText != null && imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
