/*
 * Response carrying a list of order entities; data starts empty rather than null, and setData
 * stores the given list.
 */
package com.lorsavo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderOutListEntity extends ResponseEntity implements Serializable {

    private Long total;

    List<OrderOutEntity> data = new ArrayList<>();

    public List<OrderOutEntity> getData() {
        return data;
    }

    public void setData(List<OrderOutEntity> data) {
        this.data = data;
    }
}
