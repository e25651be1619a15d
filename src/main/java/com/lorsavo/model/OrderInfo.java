package com.lorsavo.model;

import java.io.Serializable;

/**
 * An order's head record (orderInfo in the replies).
 */
public class OrderInfo implements Serializable {
    private String id;

    public String getId() {
        return id;
    }
}
