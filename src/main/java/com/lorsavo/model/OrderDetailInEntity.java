package com.lorsavo.model;

/**
 * Query for one order's detail.
 */
public class OrderDetailInEntity {
    private int orderId;

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
