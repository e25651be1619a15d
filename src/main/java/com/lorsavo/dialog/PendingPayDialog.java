/*
 * Collects an amount for an order and records it as a cash payment. The sure button closes this
 * dialog, then opens a confirmation alert that cannot be cancelled by back or an outside touch.
 * Confirming in that alert reads and parses the typed text in etNumber, passes CASH_PAY and the
 * amount to the listener, and empties the field. The field keeps its text while the dialog is
 * hidden, so the alert can still read it after this dialog is dismissed.
 */
package com.lorsavo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.king.zxing.R;

/**
 * 挂单支付弹框
 */
public class PendingPayDialog extends Dialog {
    /**
     * Set through the chained setter and checked for null before use, so the dialog also works
     * with no listener.
     */
    private OnItemClickListener onItemClickListener;
    public static int CASH_PAY = 1;
    public static int WX_PAY = 2;
    private EditText etNumber;

    public PendingPayDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(int type,float price);
    }

    private Context context;

    public PendingPayDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        // Kept so that checkCashPayment can build the confirmation alert from the same context.
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.chanlaituan.mall.R.layout.dialog_pending_pay);
        this.setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        findViewById(com.chanlaituan.mall.R.id.tv_cancel).setOnClickListener(v -> {
            this.dismiss();
        });

        // Assigned only here, in onCreate, so checkCashPayment can run only after the dialog has
        // been shown once.
        etNumber=findViewById(com.chanlaituan.mall.R.id.et_number);

        findViewById(com.chanlaituan.mall.R.id.tv_sure).setOnClickListener(v -> {
            // The dialog is dismissed before the alert appears, so only the alert is on screen
            // while the user confirms.
            this.dismiss();
            checkCashPayment();
        });
    }

    /**
     * 检查现金支付
     */
    private void checkCashPayment() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("请确认");
        builder.setMessage("现金是否已支付?");
        // Only the two buttons can close the alert.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onItemClickListener != null) {
                    // An empty amount is reported as 0 rather than skipping the callback. An amount
                    // that is not a number, such as ".", is refused with a toast and stays typed.
                    // Without a listener, nothing is read or cleared, and the typed amount stays.
                    float price=0;
                    if (!TextUtils.isEmpty(etNumber.getText().toString())){
                        try {
                            // For example, "12.5" gives 12.5f. "12.5.3" throws and shows the
                            // toast.
                            price=Float.parseFloat(etNumber.getText().toString());
                        } catch (NumberFormatException e) {
                            ToastUtils.showShort("金额输入错误");
                            return;
                        }
                    }
                    onItemClickListener.onItemClick(CASH_PAY,price);
                    if (etNumber != null) {
                        etNumber.setText("");
                    }
                }
            }
        });
        // Cancelling leaves the amount typed in the field, so showing this dialog again shows the
        // same text.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
