/*
 * Pairs an OrderInfo with its list of OrderGoods. It has getters only, so nothing in this class
 * sets either field.
 */
package com.lorsavo.model;

import java.io.Serializable;
import java.util.List;

public class Data
        implements Serializable {
    private OrderInfo orderInfo;
    private List<OrderGoods> orderGoods;

    public OrderInfo getOrderInfo() {
        return this.orderInfo;
    }

    public List<OrderGoods> getOrderGoods() {
        return this.orderGoods;
    }
}
