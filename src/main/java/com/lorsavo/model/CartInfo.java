package com.lorsavo.model;

/**
 * One cart line sent with an order: quantity and unit price.
 */
public class CartInfo {
    private Integer num;
    private double price;

    public void setNum(Integer num) {
        this.num = num;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
