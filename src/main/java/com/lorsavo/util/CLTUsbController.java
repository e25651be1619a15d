package com.lorsavo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

/**
 * A USB receipt printer over bulk transfers. A granted permission is reported to the handler as
 * message 0. The connection opens on the first transfer and stays open until close().
 */
public class CLTUsbController {
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    private static final int TIMEOUT = 3000;

    private final Context context;
    private final Handler handler;
    private final UsbManager usbManager;
    private UsbDevice openDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outPoint;
    private UsbEndpoint inPoint;
    private boolean receiverRegistered;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                handler.sendEmptyMessage(0);
            }
        }
    };

    public CLTUsbController(Activity activity, Handler handler) {
        this.context = activity.getApplicationContext();
        this.handler = handler;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public boolean isHasPermission(UsbDevice dev) {
        return dev != null && usbManager.hasPermission(dev);
    }

    public void getPermission(UsbDevice dev) {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, filter);
            }
            receiverRegistered = true;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        usbManager.requestPermission(dev, PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
    }

    public HashMap<String, UsbDevice> getUsbList() {
        return usbManager.getDeviceList();
    }

    /** Closes the open connection; the controller stays usable. */
    public synchronized void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        openDevice = null;
    }

    public synchronized void sendByte(byte[] data, UsbDevice dev) throws IOException {
        open(dev);
        for (int off = 0; off < data.length; off += 16384) {
            int len = Math.min(16384, data.length - off);
            if (connection.bulkTransfer(outPoint, data, off, len, TIMEOUT) < 0) {
                throw new IOException("USB transfer failed");
            }
        }
    }

    public void sendMsg(String msg, String charset, UsbDevice dev) throws IOException {
        sendByte(msg.getBytes(charset), dev);
    }

    /** Asks for the paper sensor status (DLE EOT 4); the status byte, or -1 when none arrives. */
    public synchronized int revByte(UsbDevice dev) {
        try {
            sendByte(new byte[]{0x10, 0x04, 0x04}, dev);
            if (inPoint == null) {
                return -1;
            }
            byte[] buf = new byte[inPoint.getMaxPacketSize()];
            return connection.bulkTransfer(inPoint, buf, buf.length, TIMEOUT) > 0 ? buf[0] & 0xFF : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private void open(UsbDevice dev) throws IOException {
        if (connection != null && dev.equals(openDevice)) {
            return;
        }
        close();
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface intf = dev.getInterface(i);
            UsbEndpoint[] ends = bulkEndpoints(intf);
            UsbEndpoint out = ends[0];
            UsbEndpoint in = ends[1];
            if (out != null) {
                UsbDeviceConnection conn = usbManager.openDevice(dev);
                if (conn == null || !conn.claimInterface(intf, true)) {
                    if (conn != null) {
                        conn.close();
                    }
                    throw new IOException("cannot open " + dev.getDeviceName());
                }
                connection = conn;
                openDevice = dev;
                usbInterface = intf;
                outPoint = out;
                inPoint = in;
                return;
            }
        }
        throw new IOException("no bulk out endpoint on " + dev.getDeviceName());
    }

    /** The interface's bulk endpoints, {out, in}; null where it has none. */
    public static UsbEndpoint[] bulkEndpoints(UsbInterface intf) {
        UsbEndpoint[] ends = new UsbEndpoint[2];
        for (int j = 0; j < intf.getEndpointCount(); j++) {
            UsbEndpoint ep = intf.getEndpoint(j);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                ends[ep.getDirection() == UsbConstants.USB_DIR_OUT ? 0 : 1] = ep;
            }
        }
        return ends;
    }
}
