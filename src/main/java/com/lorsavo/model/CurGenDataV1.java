/*
 * Holds the totals for one summary row: amounts as boxed Double, pay_id as Integer and curdate as
 * text. Each field sits behind a plain getter and setter with no checks.
 */
package com.lorsavo.model;

public class CurGenDataV1 {
    /**
     * The amounts are boxed, so a field that was never set stays null; unboxing such a getter
     * result into a double throws NullPointerException.
     */
    private Double total_price;
    private Double avg_price;
    private Double cashier;
    private Double coupon_price;
    private Double line;
    private Double num;
    private Double zfb;
    private Double wx;

    public Double getWx() {
        return wx;
    }

    public void setWx(Double wx) {
        this.wx = wx;
    }

    public Double getTotal_price() {
        return total_price;
    }

    public void setTotal_price(Double total_price) {
        this.total_price = total_price;
    }

    public Double getLine() {
        return line;
    }

    public void setLine(Double line) {
        this.line = line;
    }

    public Double getNum() {
        return num;
    }

    public void setNum(Double num) {
        this.num = num;
    }

    public Double getCashier() {
        return cashier;
    }

    public void setCashier(Double cashier) {
        this.cashier = cashier;
    }

    public Double getZfb() {
        return zfb;
    }

    public void setZfb(Double zfb) {
        this.zfb = zfb;
    }

    public Double getCoupon_price() {
        return coupon_price;
    }

    public void setCoupon_price(Double coupon_price) {
        this.coupon_price = coupon_price;
    }

    public Double getAvg_price() {
        return avg_price;
    }

    public void setAvg_price(Double avg_price) {
        this.avg_price = avg_price;
    }

    public String getCurdate() {
        return curdate;
    }

    public void setCurdate(String curdate) {
        this.curdate = curdate;
    }

    private String curdate;

    /**
     * pay_id is an Integer here, while OrderInfoEnity keeps its pay_id as a primitive int that
     * defaults to 0.
     */
    public Integer getPay_id() {
        return pay_id;
    }

    public void setPay_id(Integer pay_id) {
        this.pay_id = pay_id;
    }

    private Integer pay_id;

    public Double getRefund_price() {
        return refund_price;
    }

    public void setRefund_price(Double refund_price) {
        this.refund_price = refund_price;
    }

    private Double refund_price;  //退款金额
}
