package com.lorsavo.model.event;

/**
 * A message from the push service (type, data, mess).
 */
public class PushMessageEvent {
    private final String type;
    private final String data;
    private final String mess;

    public PushMessageEvent(String type, String data, String mess) {
        this.type = type;
        this.data = data;
        this.mess = mess;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getMess() {
        return mess;
    }
}
