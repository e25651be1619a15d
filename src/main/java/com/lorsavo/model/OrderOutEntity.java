/*
 * Serializable order summary: customer name and address, status code, order time as text, order id
 * and withdraw amount, each with a getter and setter. OrderInfoEnity builds on it.
 */
package com.lorsavo.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderOutEntity implements Serializable {

    private String cust_name;
    /**
     * Boxed Integer, so an absent status stays null; compare with equals, or check for null before
     * unboxing.
     */
    private Integer orderStatus;
    /**
     * Kept as a plain string; nothing here parses it or checks its format.
     */
    private String order_time;

    private Integer order_id;
    //退款
    private BigDecimal withdraw;

    private String cust_address;

    public String getCust_address() {
        return cust_address;
    }

    public void setCust_address(String cust_address) {
        this.cust_address = cust_address;
    }

    public Integer getOrder_id() {
        return order_id;
    }

    public void setOrder_id(Integer order_id) {
        this.order_id = order_id;
    }

    public BigDecimal getWithdraw() {
        return withdraw;
    }

    public void setWithdraw(BigDecimal withdraw) {
        this.withdraw = withdraw;
    }

    public String getOrder_time() {
        return order_time;
    }

    public void setOrder_time(String order_time) {
        this.order_time = order_time;
    }

    public String getCust_name() {
        return cust_name;
    }


    public void setCust_name(String cust_name) {
        this.cust_name = cust_name;
    }

    public Integer getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(Integer orderStatus) {
        this.orderStatus = orderStatus;
    }
}
