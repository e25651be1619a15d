package com.lorsavo.model;

/**
 * Reply to an order submit: the new order.
 */
public class SubmitEntity {
    private OrderInfo orderInfo;

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }
}
