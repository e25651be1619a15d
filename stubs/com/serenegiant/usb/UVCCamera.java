// Plain stand-in for a UVC USB camera (com.serenegiant.usb): no USB camera here; what it sees is an image file.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

public class UVCCamera {
    private static volatile File frameSource;
    private boolean opened;

    /** The image file the attached camera sees; null means no camera is attached. */
    public static void setFrameSource(File imageFile) {
        frameSource = imageFile;
    }

    /** Fails when no camera is attached. */
    public void open() throws IOException {
        if (frameSource == null) {
            throw new IOException("No USB camera attached");
        }
        opened = true;
    }

    /** The current frame; fails when the camera is not open or gives no image. */
    public Bitmap captureStill() throws IOException {
        File file = frameSource;
        if (!opened || file == null) {
            throw new IOException("USB camera not open");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("No frame from USB camera");
        }
        return bitmap;
    }

    public void close() {
        opened = false;
    }
}
