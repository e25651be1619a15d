/*
 * Extends the order summary in OrderOutEntity with the order number, payment type id, merchant
 * name, shipping and coupon fees and a phone number. It is Serializable through that parent.
 */
package com.lorsavo.model;

import java.math.BigDecimal;

public class OrderInfoEnity extends OrderOutEntity {
    private String order_sn;
    /**
     * Primitive int, so an unset value reads as 0, not null, unlike the parent's Integer fields.
     */
    private int pay_id;
    private String mer_name;
    /**
     * The fees are BigDecimal and stay null until set.
     */
    private BigDecimal shipfee;
    private BigDecimal couponfee;
    private String mobile;

    public String getOrder_sn() {
        return order_sn;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public int getPay_id() {
        return pay_id;
    }

    public void setPay_id(int pay_id) {
        this.pay_id = pay_id;
    }

    public String getMer_name() {
        return mer_name;
    }

    public void setMer_name(String mer_name) {
        this.mer_name = mer_name;
    }

    public BigDecimal getShipfee() {
        return shipfee;
    }

    public void setShipfee(BigDecimal shipfee) {
        this.shipfee = shipfee;
    }

    public BigDecimal getCouponfee() {
        return couponfee;
    }

    public void setCouponfee(BigDecimal couponfee) {
        this.couponfee = couponfee;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
