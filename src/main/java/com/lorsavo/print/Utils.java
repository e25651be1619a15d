package com.lorsavo.print;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class Utils {
    /** The attached USB device with this device name, or null. */
    public static UsbDevice getUsbDeviceFromName(Context context, String usbName) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager.getDeviceList().get(usbName);
    }
}
