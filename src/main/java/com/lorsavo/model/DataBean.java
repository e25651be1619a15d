/*
 * Holds one sale as parsed from the server reply. Only refund_status and showGoodsDetail have
 * setters; every other field is read-only after parsing.
 */
package com.lorsavo.model;

import java.util.List;

/**
 * One sale in the sales history (/order/offlineList).
 */
public class DataBean {
    private int id;
    private int user_id;
    /** Payment: 1 online, 2 WeChat, 3 cash, 4 Alipay. */
    private String callback_status;
    private String add_time;
    private String consignee;
    /**
     * The amount paid, as a double.
     */
    private double actual_price;
    private double integral_money;
    /**
     * The only server field that can be changed on the object after parsing.
     */
    private int refund_status;
    /**
     * May be null when the reply has no goods list.
     */
    private List<GoodsListBean> goods_list;
    /**
     * A boolean absent from the reply parses as false, so goods are hidden until the setter turns
     * this on.
     */
    private boolean showGoodsDetail;

    public int getId() {
        return id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getCallback_status() {
        return callback_status;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getConsignee() {
        return consignee;
    }

    public double getActual_price() {
        return actual_price;
    }

    public double getIntegral_money() {
        return integral_money;
    }

    public int getRefund_status() {
        return refund_status;
    }

    public void setRefund_status(int refund_status) {
        this.refund_status = refund_status;
    }

    public List<GoodsListBean> getGoods_list() {
        return goods_list;
    }

    public boolean isShowGoodsDetail() {
        return showGoodsDetail;
    }

    public void setShowGoodsDetail(boolean showGoodsDetail) {
        this.showGoodsDetail = showGoodsDetail;
    }
}
