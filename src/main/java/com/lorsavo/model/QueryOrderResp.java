/*
 * Delivery order query result holding status, ids, codes, fees and times as longs. TranspoterInfo
 * is a non-static inner class tied to an enclosing instance; transporter_info is created up front,
 * so a new object never holds null there.
 */
package com.lorsavo.model;

public class QueryOrderResp {
    
	public Integer order_status;
	public String store_order_id;
	public String wx_order_id;
	public String appid;
	public String wx_store_id;
	public String service_trans_id;
	public String fetch_code;
	public String recv_code;
	public String delivery_no;
	public String order_seq;
	public class TranspoterInfo {
		public String transporter_name;
		public String transporter_phone;
	}
	
	public TranspoterInfo transporter_info = new TranspoterInfo();
 
	public long expected_finish_time;
    public long actualfee;
    public long deductfee;
    public long distance;
	public long create_time;
	public long accept_time;
	public long fetch_time;
	public long finish_time;
	public long cancel_time;
	public String user_openid;
	
	
}
