/*
 * Holds the fields of an add-order response as public fields, with distance and fee as long
 * values.
 */
package com.lorsavo.model;

public class AddOrderResp {
    public long distance;
    public String trans_order_id;
    public long fee;
    public String waybill_id;
    public String fetch_code;
    public String order_seq;

    public String store_order_id;
    public String service_trans_id;

    public String wx_order_id;
    public String wx_store_id;
}
