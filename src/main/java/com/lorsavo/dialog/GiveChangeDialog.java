/*
 * Shows an amount of change after the yuan sign. Its only button passes the same string to the
 * listener and closes the dialog. onCreate reads number once, so setNumber must come before
 * show().
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.chanlaituan.mall.R;

/**
 * Shows the change to hand back; confirming hands the amount to the listener.
 */
public class GiveChangeDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(String number);
    }

    private final Context context;
    private OnItemClickListener onItemClickListener;
    /**
     * Shown and handed back exactly as given, with no formatting; "0.00" is used when setNumber is
     * never called.
     */
    private String number = "0.00";

    public GiveChangeDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    public GiveChangeDialog setNumber(String number) {
        this.number = number;
        return this;
    }

    public GiveChangeDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_give_change);
        // Tapping outside does not close it, so the confirm button is the usual way out.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.tv_give_change)).setText("￥" + number);
        findViewById(R.id.btn_give_change_sure).setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // The listener receives the stored string, not a parsed amount.
                onItemClickListener.onItemClick(number);
            }
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Centred at half the screen width.
        DialogWindow.center(this, context.getResources().getDisplayMetrics().widthPixels / 2);
    }
}
