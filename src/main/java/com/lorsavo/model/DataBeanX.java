package com.lorsavo.model;

import java.util.List;

/**
 * One page of the sales history.
 */
public class DataBeanX {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }
}
