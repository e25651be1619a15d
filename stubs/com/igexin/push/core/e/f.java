// Plain stand-in for the Getui push SDK (com.igexin.push.core.e): the push core that hands message payloads to the app.
package com.igexin.push.core.e;

import com.igexin.sdk.PushManager;

public class f {
    private static final f INSTANCE = new f();

    public static f a() {
        return INSTANCE;
    }

    /** Delivers a message payload to the app's receiver. */
    public static void access$4500(String payload) {
        PushManager.getInstance().deliverMessage(payload);
    }
}
