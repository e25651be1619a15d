/*
 * Shows a centred entry dialog at half the screen width, with an on-screen number keyboard for a
 * member phone number or another number. The display starts with the num passed in, while the
 * typed text in currentNumber starts empty. Each key press rebuilds the display from
 * currentNumber, so the first press replaces the initial number. Enter sends the text that is
 * currently displayed to the listener. Close sends "remove" instead. showType changes only what
 * enter does with an empty display and what clear shows.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavo.grid.NumberKeyboard;
import com.king.zxing.R;

/**
 * 会员号弹框
 */
public class PendingVipDialog extends Dialog {
    /**
     * Defaults to MEMBER_TYPE. Call setShowType before the user presses enter or clear, because
     * those are the only places it is read.
     */
    private int showType = MEMBER_TYPE;

    private NumberKeyboard numberKeyboard;

    public static int MEMBER_TYPE = 1;
    public static int COUPON = 2;

    private OnItemClickListener onItemClickListener;

    public PendingVipDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(String num);
    }

    private Context context;
    /**
     * Holds only the keys pressed in this dialog. setNum and the constructor's num change the
     * display, not this text.
     */
    private String currentNumber = "";
    private String hintName = "";
    private String title = "";
    private String num = "0";

    public PendingVipDialog(Context context, String hintName, String num, String title) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
        this.hintName = hintName;
        this.num = num;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_vip_number);
        this.setCanceledOnTouchOutside(true);
        initView();
        initData();
        initEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            //设置居中
            params.gravity = Gravity.CENTER;
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            // For example, a screen 1080 pixels wide gives a dialog 540 pixels wide.
            params.width = widthPixels / 2;
            window.setAttributes(params);
            this.setCanceledOnTouchOutside(true);
            window.setWindowAnimations(com.chanlaituan.mall.R.style.KeyboardDialogAnimation);
        }
    }

    private void initEvent() {
    }

    private void initData() {
    }

    private void initView() {
        numberKeyboard = findViewById(com.chanlaituan.mall.R.id.number_keyboard);

        TextView tvTitle = findViewById(com.chanlaituan.mall.R.id.tv_title);
        tvTitle.setText(hintName);

        TextView tv_title1_1 = findViewById(com.chanlaituan.mall.R.id.tv_title1_1);
        tv_title1_1.setText(title);

        TextView tvPhoneNumber = findViewById(com.chanlaituan.mall.R.id.tv_phone_number);
        tvPhoneNumber.setText(num);

        findViewById(com.chanlaituan.mall.R.id.btn_close_dialog).setOnClickListener(v -> {
            dismiss();
        });

        numberKeyboard.setOnClickListener(new NumberKeyboard.ClickListener() {
            @Override
            public void onNumberClickListener(String content) {
                //小数点后只能有一个.
                if (currentNumber.indexOf(".") != -1 && ".".equals(content)) {
                    return;
                }

                //【.】不能放在第一位
                if (currentNumber.length() == 0 && ".".equals(content)) {
                    return;
                }
                currentNumber += content;
                Log.i("===", "=====i=" + content);
                tvPhoneNumber.setText(currentNumber);
            }

            @Override
            public void onDelClickListener() {
                // For example, "123" becomes "12". A one-character entry, or an empty one, becomes
                // "".
                if (currentNumber.length() > 1) {
                    currentNumber = currentNumber.substring(0, currentNumber.length() - 1);
                } else {
                    currentNumber = "";
                }
                tvPhoneNumber.setText(currentNumber);
            }

            @Override
            public void onEnterClickListener() {

                // The check reads the display, not currentNumber. If no key was pressed, the
                // initial num is submitted as it is. Only the member type refuses an empty
                // display. Other types submit "" after all characters are deleted.
                if (tvPhoneNumber.getText().toString().isEmpty() && showType == MEMBER_TYPE) {
                    Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(tvPhoneNumber.getText().toString());
                    }
                    // Dismissed only after the callback runs. A refused member entry keeps the
                    // dialog open.
                    dismiss();
                }
            }

            @Override
            public void onClearClickListener() {
                // Clear empties the entry, so the next digit starts it afresh. Types other than
                // MEMBER_TYPE show "0", which enter submits; the member entry shows nothing, so
                // enter refuses it.
                currentNumber = "";
                tvPhoneNumber.setText(showType == MEMBER_TYPE ? currentNumber : "0");
            }

            @Override
            public void onCloseClickListener() {
                if (onItemClickListener != null) {
                    // This sentinel comes through the same callback as numbers, so the listener
                    // must tell "remove" apart from an entered value.
                    onItemClickListener.onItemClick("remove");
                }
                dismiss();
            }
        });
    }

    public PendingVipDialog setShowType(int showType) {
        this.showType = showType;
        return this;
    }

    /**
     * 显示号码
     */
    public void setNum(int customerNumber) {
        // Changes only the display. The next key press replaces it with currentNumber.
        TextView tvPhoneNumber = findViewById(com.chanlaituan.mall.R.id.tv_phone_number);
        tvPhoneNumber.setText(customerNumber + "");
    }

    @Override
    public void dismiss() {
        // numberKeyboard is null until onCreate runs, so dismissing a dialog that was never shown
        // skips clearMp.
        if (this.numberKeyboard != null) {
            this.numberKeyboard.clearMp();
        }
        super.dismiss();
    }

    /**
     * 隐藏输入法窗口
     *
     * @param context 上下文
     * @param view    焦点view
     */
    public static void hideInputManager(Context context, View view) {
        // Static and independent of any dialog instance. It returns without doing anything when
        // the view or the input method service is missing, and passes flags of 0 to
        // hideSoftInputFromWindow.
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view == null) {
            return;
        }
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
