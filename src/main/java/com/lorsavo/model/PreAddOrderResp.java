/*
 * Delivery pre-order quote fields, all zero or empty until filled.
 */
package com.lorsavo.model;

public class PreAddOrderResp {

	public String service_trans_id = "";
	public long distance=0;
	public long est_fee = 0;
	public long expected_finished_time = 0;
	public long promise_delivery_time=0;

}
