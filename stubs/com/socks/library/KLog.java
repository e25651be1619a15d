// Working replacement for KLog (com.socks.library): debug logging to android.util.Log.
package com.socks.library;

import android.util.Log;

public final class KLog {
    private KLog() {
    }

    public static void d(String msg) {
        Log.d("KLog", msg);
    }
}
