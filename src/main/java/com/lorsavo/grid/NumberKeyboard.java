/*
 * Builds a numeric keypad by inflating a button layout into this FrameLayout, wiring every button
 * to one shared click handler, and loading a click sound from the app's assets into a MediaPlayer.
 * While a listener is set, a press plays the sound and then maps the pressed button's id to a call
 * on the single registered ClickListener. Digit, double-zero and point keys pass their text, while
 * the delete, OK, close and clear keys call their own methods. The player is created during
 * construction and stays alive until clearMp releases it.
 */
package com.lorsavo.grid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.chanlaituan.mall.R;

import java.io.IOException;

/**
 * Description 数字键盘View
 */
public class NumberKeyboard extends FrameLayout implements View.OnClickListener {
    private Button num0;
    private Button num00;
    private Button num1;
    private Button num2;
    private Button num3;
    private Button num4;
    private Button num5;
    private Button num6;
    private Button num7;
    private Button num8;
    private Button num9;
    private Button numOk;
    private Button numClose;
    private Button numDel;
    private Button numC;
    private Button numPoint;
    /**
     * The only receiver of key events. It is null until setOnClickListener is called, and while it
     * is null onClick returns at once, so no sound plays either.
     */
    private ClickListener onClickListener;
    /**
     * Shared click-sound player. initView creates and prepares it, and clearMp sets it back to
     * null.
     */
    private MediaPlayer mp;

    public NumberKeyboard(Context context) {
        super(context);
        initView(context, null);
    }

    public NumberKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NumberKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // onCreateView must run first because it assigns every button field; the
        // setOnClickListener calls below would throw NullPointerException on fields that are still
        // null.
        View view = onCreateView();
        num0.setOnClickListener(this);
        num00.setOnClickListener(this);
        num1.setOnClickListener(this);
        num2.setOnClickListener(this);
        num3.setOnClickListener(this);
        num4.setOnClickListener(this);
        num5.setOnClickListener(this);
        num6.setOnClickListener(this);
        num7.setOnClickListener(this);
        num8.setOnClickListener(this);
        num9.setOnClickListener(this);
        numOk.setOnClickListener(this);
        numC.setOnClickListener(this);
        numClose.setOnClickListener(this);
        numDel.setOnClickListener(this);
        numPoint.setOnClickListener(this);

        // The inflated view has no parent, so these params decide its size here: it fills the
        // keyboard's whole area.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        try {
            if (mp == null){
                mp = new MediaPlayer();
            }
            AssetFileDescriptor fd = context.getAssets().openFd("click.mp3");
            // The offset and length locate click.mp3 inside the package file, so the player reads
            // only that slice.
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // prepare is synchronous and blocks the constructor until the player is ready. If any
            // step throws IOException, the trace is logged and the view is still added, so the
            // keyboard works without sound.
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        addView(view, params);
    }

    private View onCreateView() {
        // Inflated with a null parent, so the layout's root gets no layout params here; addView in
        // initView supplies them.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.key_board_number_layout, null);
        num1 = (Button) view.findViewById(R.id.btn_num1);
        num2 = (Button) view.findViewById(R.id.btn_num2);
        num3 = (Button) view.findViewById(R.id.btn_num3);
        num4 = (Button) view.findViewById(R.id.btn_num4);
        num5 = (Button) view.findViewById(R.id.btn_num5);
        num6 = (Button) view.findViewById(R.id.btn_num6);
        num7 = (Button) view.findViewById(R.id.btn_num7);
        num8 = (Button) view.findViewById(R.id.btn_num8);
        num9 = (Button) view.findViewById(R.id.btn_num9);
        num0 = (Button) view.findViewById(R.id.btn_num0);
        num00 = (Button) view.findViewById(R.id.btn_num00);
        numOk = (Button) view.findViewById(R.id.btn_numOK);
        numC = (Button) view.findViewById(R.id.btn_numC);
        numClose = (Button) view.findViewById(R.id.btn_numClose);
        numDel = (Button) view.findViewById(R.id.btn_numDel);
        numPoint = (Button) view.findViewById(R.id.btn_point);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (onClickListener == null) {
            return;
        }
        // An IllegalStateException from the player is logged so that the key press still reaches
        // the listener. After clearMp there is no player, and the press makes no sound. A click
        // still playing is rewound, since a stopped player would need prepare before start.
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.seekTo(0);
                }
                mp.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // An id not listed here, such as that of another view this handler is attached to, matches
        // no case and triggers no callback, though the sound has already played.
        switch (v.getId()) {
            case R.id.btn_num0:
                onClickListener.onNumberClickListener("0");
                break;
            case R.id.btn_num00:
                onClickListener.onNumberClickListener("00");
                break;
            case R.id.btn_num1:
                onClickListener.onNumberClickListener("1");
                break;
            case R.id.btn_num2:
                onClickListener.onNumberClickListener("2");
                break;
            case R.id.btn_num3:
                onClickListener.onNumberClickListener("3");
                break;
            case R.id.btn_num4:
                onClickListener.onNumberClickListener("4");
                break;
            case R.id.btn_num5:
                onClickListener.onNumberClickListener("5");
                break;
            case R.id.btn_num6:
                onClickListener.onNumberClickListener("6");
                break;
            case R.id.btn_num7:
                onClickListener.onNumberClickListener("7");
                break;
            case R.id.btn_num8:
                onClickListener.onNumberClickListener("8");
                break;
            case R.id.btn_num9:
                onClickListener.onNumberClickListener("9");
                break;
            case R.id.btn_numDel:
                onClickListener.onDelClickListener();
                break;
            case R.id.btn_numOK:
                onClickListener.onEnterClickListener();
                break;
            case R.id.btn_numClose:
                onClickListener.onCloseClickListener();
                // closing also clears the input
            case R.id.btn_numC:
                onClickListener.onClearClickListener();
                break;
            case R.id.btn_point:
                onClickListener.onNumberClickListener(".");
                break;
        }
    }

    /**
     * Takes a ClickListener, not a View.OnClickListener, so this overloads View.setOnClickListener
     * rather than replacing it. A second call replaces the first listener, and passing null
     * silences the keyboard, sound included.
     */
    public void setOnClickListener(ClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    /**
     * onNumberClickListener receives the key's text, one of "0" to "9", "00" or ".", so the
     * receiver assembles the number itself; the other four callbacks carry no data.
     */
    public interface ClickListener {
        void onNumberClickListener(String content);

        void onDelClickListener();  // 删除

        void onEnterClickListener();

        void onCloseClickListener();

        void onClearClickListener();
    }

    /**
     * Releases the player and drops this view's reference to it.
     */
    public void clearMp(){
        // Nothing in this class calls clearMp, so the view's owner has to. A second call does
        // nothing because mp is already null.
        if (mp!=null){
            mp.release();
            mp = null;
        }
    }
}
