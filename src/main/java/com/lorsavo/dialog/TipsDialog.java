/*
 * Asks a question with two buttons. The title, message and right-button text are set through
 * chained setters before show(); onCreate copies them into the views once. Both buttons go through
 * click, which passes "0" for the left button or "1" for the right one and then closes. Tapping
 * outside closes the dialog without calling the listener.
 */
package com.lorsavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.chanlaituan.mall.R;

/**
 * A question with two buttons: the left one hands "0", the right one "1".
 */
public class TipsDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(String type);
    }

    private final Context context;
    private OnItemClickListener onItemClickListener;
    private String title = "";
    private String message = "";
    /**
     * Default right-button text "是" (yes); the left button's text comes only from the layout.
     */
    private String rightButton = "是";

    public TipsDialog(Context context) {
        super(context, R.style.Theme_AppCompat_DayNight_Dialog);
        this.context = context;
    }

    public TipsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public TipsDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public TipsDialog setRightButton(String rightButton) {
        this.rightButton = rightButton;
        return this;
    }

    public TipsDialog setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.tv_tips_title)).setText(title);
        ((TextView) findViewById(R.id.tv_tips_message)).setText(message);
        TextView tvRight = findViewById(R.id.tv_tips_right);
        tvRight.setText(rightButton);
        findViewById(R.id.tv_tips_left).setOnClickListener(v -> click("0"));
        // Only the right button's text can be changed, and either button closes the dialog through
        // click.
        tvRight.setOnClickListener(v -> click("1"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Centred at half the screen width.
        DialogWindow.center(this, context.getResources().getDisplayMetrics().widthPixels / 2);
    }

    /**
     * The listener is optional; the dialog closes even without one.
     */
    private void click(String type) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(type);
        }
        dismiss();
    }
}
