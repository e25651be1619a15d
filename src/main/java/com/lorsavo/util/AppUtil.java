package com.lorsavo.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Device and app facts.
 */
public class AppUtil {

    /**
     * The device's Android id; "" while the context is not attached yet (callers ask again later).
     */
    public static String getDeviceId(Context context) {
        if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** This app's version code, or 0 when the package can't be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
