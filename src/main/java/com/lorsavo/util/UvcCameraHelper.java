/*
 * Takes still photos from a USB (UVC) camera, each on its own new thread, optionally paints the
 * photo on the surface view and hands it to the listener through runOnUiThread. The camera opens
 * on the first capture and again after releaseCamera; capture and releaseCamera lock the helper,
 * so they never overlap.
 */
package com.lorsavo.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.AspectRatioSurfaceView;

import java.io.IOException;

/**
 * An external USB (UVC) camera. Photos are taken off the main thread; the listener is called on
 * the main thread.
 */
public class UvcCameraHelper {
    private final AspectRatioSurfaceView surfaceView;
    private final Activity activity;
    private final OnImageCapturedListener listener;
    private final UVCCamera camera = new UVCCamera();
    /**
     * Tracks whether capture must open the camera first; guarded by the helper's lock.
     */
    private boolean opened;

    public interface OnImageCapturedListener {
        void onImageCaptured(Bitmap bitmap);

        void onError();
    }

    public UvcCameraHelper(AspectRatioSurfaceView surfaceView, Activity activity, OnImageCapturedListener listener) {
        this.surfaceView = surfaceView;
        this.activity = activity;
        this.listener = listener;
    }

    /** showOnSurface: also draw the photo on the surface view. */
    public void startTakePhoto(boolean showOnSurface) {
        // A fresh thread per call, so several requests can wait on capture's lock at once.
        new Thread(() -> {
            try {
                Bitmap bitmap = capture();
                if (showOnSurface) {
                    draw(bitmap);
                }
                activity.runOnUiThread(() -> listener.onImageCaptured(bitmap));
            } catch (IOException e) {
                // Only an IOException from open or captureStill reaches onError.
                activity.runOnUiThread(listener::onError);
            }
        }).start();
    }

    public synchronized void releaseCamera() {
        camera.close();
        opened = false;
    }

    private synchronized Bitmap capture() throws IOException {
        if (!opened) {
            camera.open();
            opened = true;
        }
        return camera.captureStill();
    }

    private void draw(Bitmap bitmap) {
        SurfaceHolder holder = surfaceView.getHolder();
        // Draws only on a valid surface, stretching the photo to fill it.
        Canvas canvas = holder.getSurface().isValid() ? holder.lockCanvas() : null;
        if (canvas != null) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
