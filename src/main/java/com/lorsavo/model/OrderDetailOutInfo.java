/*
 * Pairs one order header with its list of detail lines.
 */
package com.lorsavo.model;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailOutInfo {
    private OrderInfoEnity order_info_enity;
    /**
     * Starts as an empty list, so a new instance returns no lines rather than null;
     * setEntity(null) removes that guarantee.
     */
    private List<OrderDetailOutEntity> entity = new ArrayList<>();

    public List<OrderDetailOutEntity> getEntity() {
        return entity;
    }

    public void setEntity(List<OrderDetailOutEntity> entity) {
        this.entity = entity;
    }

    public OrderInfoEnity getOrder_info_enity() {
        return order_info_enity;
    }

    public void setOrder_info_enity(OrderInfoEnity order_info_enity) {
        this.order_info_enity = order_info_enity;
    }
}
