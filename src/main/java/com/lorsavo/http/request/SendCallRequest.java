package com.lorsavo.http.request;

import com.hjq.http.config.IRequestApi;
import com.lorsavo.http.ServerApi;

/**
 * Binds the door's Bluetooth address and opening time to the shop; its fields are the JSON body.
 */
public class SendCallRequest implements IRequestApi {
    private String bltAddress;
    private Integer point;

    @Override
    public String getApi() {
        return ServerApi.sendPhoneUrl;
    }

    public void setBltAddress(String bltAddress) {
        this.bltAddress = bltAddress;
    }

    public void setPoint(Integer point) {
        this.point = point;
    }
}
