package com.lorsavo.bluetooth;

import com.google.gson.Gson;

/**
 * The Bluetooth door's settings: address, password and open time. toString() is the stored form
 * (JSON), toObject reads it back.
 */
public class BlueOpenDoorSet {
    private String address = "";
    private String passwd = "";
    private String time = "";

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** Takes the values of a stored form; null or "" leaves this as it is. */
    public void toObject(String data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        BlueOpenDoorSet set = new Gson().fromJson(data, BlueOpenDoorSet.class);
        address = set.address;
        passwd = set.passwd;
        time = set.time;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
