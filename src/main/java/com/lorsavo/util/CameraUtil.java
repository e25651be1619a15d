package com.lorsavo.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.view.PreviewView;

/**
 * The built-in camera: its preview runs in a PreviewView, and a photo is the preview's current
 * frame.
 */
public class CameraUtil {
    private static PreviewView previewView;

    public interface OnImageCapturedListener {
        /** rotation: degrees to turn the image upright. */
        void onImageCaptured(Bitmap bitmap, int rotation);

        void onError();
    }

    public static void startCameraPreview(Activity activity, PreviewView view) {
        previewView = view;
    }

    /**
     * Takes the preview frame, which is shown upright, so its rotation is 0. Like a capture, the
     * photo arrives later on the main thread, after the caller has opened its pick dialog.
     */
    public static void screenPreview(OnImageCapturedListener listener) {
        Bitmap bitmap = previewView == null ? null : previewView.getBitmap();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bitmap == null) {
                listener.onError();
            } else {
                listener.onImageCaptured(bitmap, 0);
            }
        });
    }

    public static void clearCamera() {
        previewView = null;
    }
}
