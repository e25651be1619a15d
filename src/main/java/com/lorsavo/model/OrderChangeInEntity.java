package com.lorsavo.model;

/**
 * Order status change; a status left unset is not sent.
 */
public class OrderChangeInEntity {
    private Integer orderId;
    private Integer status;

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
