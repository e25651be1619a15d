// Plain stand-in for a UVC USB camera (com.serenegiant.usb): no USB camera is attached here, so it never opens.
package com.serenegiant.usb;

import android.graphics.Bitmap;

import java.io.IOException;

public class UVCCamera {
    public void open() throws IOException {
        throw new IOException("No USB camera attached");
    }

    public Bitmap captureStill() throws IOException {
        throw new IOException("USB camera not open");
    }

    public void close() {
    }
}
