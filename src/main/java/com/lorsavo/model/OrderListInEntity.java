package com.lorsavo.model;

/**
 * Query for a shop's orders in one status, page by page.
 */
public class OrderListInEntity {
    private Integer merId;
    private int status;
    private int pageNo;

    public void setMerId(Integer merId) {
        this.merId = merId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
}
