package com.lorsavo.model;

import java.util.List;

/**
 * Supplier search reply (/merchant/querySupplier).
 */
public class SupplierEntity {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private Integer id;
        private String supplier_name;

        public Integer getId() {
            return id;
        }

        public String getSupplier_name() {
            return supplier_name;
        }
    }
}
