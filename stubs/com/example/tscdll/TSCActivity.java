// Plain stand-in for the TSC Bluetooth label printer driver (com.example.tscdll): connects only to a bonded device and records what it would print.
package com.example.tscdll;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TSCActivity {
    private static final Charset GB18030 = Charset.forName("GB18030");
    public boolean IsConnected;
    /** The TSPL text sent while connected, one entry a call (bytes read as GB18030). */
    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    /** "1" when the address is a bonded Bluetooth device, else "-1". */
    public String openport(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        IsConnected = false;
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getAddress().equalsIgnoreCase(address)) {
                    IsConnected = true;
                }
            }
        }
        return IsConnected ? "1" : "-1";
    }

    public void sendcommand(String command) {
        if (IsConnected) {
            sent.add(command);
        }
    }

    public void sendcommand(byte[] command) {
        sendcommand(new String(command, GB18030));
    }

    public void clearbuffer() {
        sendcommand("CLS\r\n");
    }

    public void barcode(int x, int y, String type, int height, int humanReadable, int rotation, int narrow, int wide, String content) {
        sendcommand("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + humanReadable + "," + rotation
                + "," + narrow + "," + wide + ",\"" + content + "\"\r\n");
    }

    public void printerfont(int x, int y, String size, int rotation, int xMul, int yMul, String text) {
        sendcommand("TEXT " + x + "," + y + ",\"" + size + "\"," + rotation + "," + xMul + "," + yMul + ",\"" + text + "\"\r\n");
    }

    /** Records the BITMAP header (width in bytes, height); the pixels are not kept. */
    public void sendbitmap(int x, int y, Bitmap bitmap) {
        sendcommand("BITMAP " + x + "," + y + "," + (bitmap.getWidth() + 7) / 8 + "," + bitmap.getHeight() + ",0\r\n");
    }

    public void printlabel(int sets, int copies) {
        sendcommand("PRINT " + sets + "," + copies + "\r\n");
    }

    public void closeport() {
        IsConnected = false;
    }
}
