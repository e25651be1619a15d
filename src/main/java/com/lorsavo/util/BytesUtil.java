package com.lorsavo.util;

/**
 * Hex text to bytes and back (the door lock's commands).
 */
public class BytesUtil {

    /** "A707" gives {0xA7, 0x07}; an odd last digit is dropped. */
    public static byte[] getBytesFromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Upper-case hex, two digits a byte; "" for null. */
    public static String getHexStringFromBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
