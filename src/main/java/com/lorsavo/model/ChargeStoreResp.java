/*
 * Three public string fields of a store charge response, including a payurl.
 */
package com.lorsavo.model;

public class ChargeStoreResp {
    public String appid;
    public String wx_store_id;
    public String payurl;
}
