package com.lorsavo.model;

/**
 * An online order to print: its head and goods lines.
 */
public class OrderDetailOutListEntity {
    private OrderDetailOutInfo data;

    public OrderDetailOutInfo getData() {
        return data;
    }
}
