package com.lorsavo.model.event;

/**
 * A newer version is out: result is the APK address, info the release notes.
 */
public class CheckUpdateEvent {
    private final String result;
    private final String info;

    public CheckUpdateEvent(String result, String info) {
        this.result = result;
        this.info = info;
    }

    public String getResult() {
        return result;
    }

    public String getInfo() {
        return info;
    }
}
