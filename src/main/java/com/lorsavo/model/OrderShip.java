/*
 * Serializable record of one order's delivery details, with public fields for status codes, times,
 * price, fee, contacts and courier. Address, both mobiles, pay_time, user_id and add_time start as
 * empty strings, refund_status starts at 0, and finish_time starts as a fixed placeholder label
 * until set.
 */
package com.lorsavo.model;

import java.io.Serializable;

public class OrderShip implements Serializable {
    public long id;

    public String address="";

    public String remark;

    public Integer refund_status =0;

    public String finish_time="未完成";

    public Integer order_status;

    public Integer shipping_status;

    public double actual_price;

    public Integer tcps_status;

    public String ship_mobile ="";

    public String mobile = "";

    public String pay_time ="";

    public String user_id ="";

    public String add_time ="";

    public Integer status;

    public String service_trans_id;

    public String cancel_time;

    public String up_time;

    public String store_id;

    public String fetch_code;

    public String accept_time;

    public double fee;

    /**
     * 预计送达时间
     */
    public String expected_finish_time;

    public String transporter_name;

}
