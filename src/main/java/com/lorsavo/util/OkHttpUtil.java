package com.lorsavo.util;

/**
 * Holds the signed-in user's own token (set at login).
 */
public class OkHttpUtil {
    public static String token;
}
