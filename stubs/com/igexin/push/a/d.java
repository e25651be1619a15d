// Plain stand-in for the Getui push SDK (com.igexin.push.a): a push task carrying a message payload.
package com.igexin.push.a;

public abstract class d {
    /** The message payload (JSON) this task carries. */
    protected String d_3;

    public abstract void a_() throws Exception;
}
