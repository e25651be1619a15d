/*
 * Public fields of a cancel-order reply; order_status is boxed and may be null.
 */
package com.lorsavo.model;

public class CancelOrderResp {
    public String appid;
    public String store_order_id;
    public long deductfee;
    public Integer order_status;

    public String wx_order_id;
    public String wx_store_id;
}
