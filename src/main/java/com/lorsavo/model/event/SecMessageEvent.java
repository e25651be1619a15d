package com.lorsavo.model.event;

/**
 * A message for the customer display (type, data, mess).
 */
public class SecMessageEvent {
    private final String type;
    private final String data;
    private final String mess;

    public SecMessageEvent(String type, String data, String mess) {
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
