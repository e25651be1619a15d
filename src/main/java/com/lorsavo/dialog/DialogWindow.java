package com.lorsavo.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.chanlaituan.mall.R;

/**
 * Window set-up of the search, tips, change and AI study dialogs: centred, the given width, faded
 * in and out.
 */
final class DialogWindow {
    private DialogWindow() {
    }

    static void center(Dialog dialog, int width) {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = width;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.DialogAnimation);
        }
    }
}
