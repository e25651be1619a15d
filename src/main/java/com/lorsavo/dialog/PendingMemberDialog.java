/*
 * Collects one value in one of two modes: a member phone number (the default) or a coupon code.
 * The mode is chosen by showType. initView reads showType once at onCreate to set the hint, the
 * title and, for coupons, the input type, so setShowType must be called before the first show.
 * Confirm with empty input shows a toast worded for the current mode. Otherwise confirm passes the
 * text to the listener and closes. Every dismiss hides the soft keyboard first.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.gs.keyboard.SecurityEditText;
import com.king.zxing.R;

/**
 * 描述：输入会员手机号
 */
public class PendingMemberDialog extends Dialog {
    private Context context;
    private SecurityEditText etNumber;
    private OnItemClickListener onItemClickListener;
    /**
     * Mode values for setShowType. Any value other than MEMBER_TYPE selects the coupon behaviour,
     * because the code only tests for MEMBER_TYPE.
     */
    public static int MEMBER_TYPE = 1;
    public static int COUPON = 2;

    private int showType = MEMBER_TYPE;

    public PendingMemberDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        //确定按钮被点击了的时候回调此方法
        void onItemClick(String number);
    }

    public PendingMemberDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_pending_member);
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
        // Only member mode is tested here; every other value, including COUPON, takes the else
        // branch.
        if (showType == MEMBER_TYPE) {
            etNumber.setHint("请输入会员手机号");
            tvTitle.setText("会员");
        } else {
            etNumber.setHint("请输入优惠券码");
            // Coupon mode switches the field to plain text input. Member mode keeps the input type
            // set by the layout.
            etNumber.setInputType(InputType.TYPE_CLASS_TEXT);
            tvTitle.setText("优惠券");
        }
        findViewById(com.chanlaituan.mall.R.id.tv_cancel).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(com.chanlaituan.mall.R.id.tv_sure).setOnClickListener(v -> {
            // The text is not trimmed, so spaces count as input. The toast wording follows the
            // same mode test as initView.
            if (etNumber.getText().toString().isEmpty()) {
                if (showType == MEMBER_TYPE) {
                    Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "请输入优惠券", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(etNumber.getText().toString());
            }
            // The dialog closes after a non-empty confirm even when no listener is set.
            dismiss();
        });

    }

    /**
     * showType is read only in initView and in the confirm handler. A change made after creation
     * changes the toast wording but not the hint, title or input type.
     */
    public PendingMemberDialog setShowType(int showType) {
        this.showType = showType;
        return this;
    }

    /**
     * The keyboard is hidden first, while the field is still in the dialog's window. A null
     * etNumber, before onCreate, is tolerated.
     */
    @Override
    public void dismiss() {
        hideInputManager(context, etNumber);
        super.dismiss();
    }

    /**
     * Hides the soft keyboard for v's window. Does nothing when v or the input method service is
     * null.
     */
    public static void hideInputManager(Context mContext, View v) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null && imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
