/*
 * Refund result naming the store, delivery transaction and refunded amount.
 */
package com.lorsavo.model;

public class RefundStoreResp {
   public String wx_store_id;
   public String service_trans_id;
   public long refund_amount;
}
