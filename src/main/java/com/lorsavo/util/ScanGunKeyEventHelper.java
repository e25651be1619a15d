package com.lorsavo.util;

import android.view.KeyEvent;

/**
 * Reads a bar-code scanner that types like a keyboard: characters up to Enter make one code.
 */
public class ScanGunKeyEventHelper {

    public interface OnScanSuccessListener {
        void onScanSuccess(String barcode);
    }

    private final StringBuilder buffer = new StringBuilder();
    private boolean shift;
    private OnScanSuccessListener listener;

    public void setOnBarCodeCatchListener(OnScanSuccessListener listener) {
        this.listener = listener;
    }

    public void analysisKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            shift = event.getAction() == KeyEvent.ACTION_DOWN;
            return;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            String code = buffer.toString();
            buffer.setLength(0);
            if (listener != null) {
                listener.onScanSuccess(code);
            }
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            buffer.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
        } else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            boolean upper = shift || event.isShiftPressed();
            buffer.append((char) ((upper ? 'A' : 'a') + keyCode - KeyEvent.KEYCODE_A));
        }
    }
}
