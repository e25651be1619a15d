package com.lorsavo.model;

/**
 * Whether the scale's serial port opened.
 */
public class ScaleConnectStatusEvent {
    private final boolean isSuccess;

    public ScaleConnectStatusEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean getIsSuccess() {
        return isSuccess;
    }
}
