// Plain stand-in for the Getui push service (com.igexin.sdk): no push network here; it hands the app a stable client id and
// delivers the message payloads given to deliverMessage (the way a push arrives).
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private volatile Receiver receiver;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Registers the receiver and hands it this install's client id at once (made once, then kept). */
    public void initialize(Context context, Receiver receiver) {
        SharedPreferences prefs = context.getSharedPreferences("push_client", Context.MODE_PRIVATE);
        String clientId = prefs.getString("cid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("cid", clientId).apply();
        }
        this.receiver = receiver;
        receiver.onReceiveClientId(clientId);
    }

    /** A push arriving: the payload goes to the receiver on the calling thread; dropped before initialize. */
    public void deliverMessage(String payload) {
        Receiver r = receiver;
        if (r != null) {
            r.onReceiveMessage(payload);
        }
    }

    public interface Receiver {
        void onReceiveClientId(String clientId);

        /** payload: the message JSON, e.g. {"type": ..., "data": ..., "mess": ...}. */
        void onReceiveMessage(String payload);
    }
}
