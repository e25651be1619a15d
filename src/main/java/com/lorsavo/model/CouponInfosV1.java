package com.lorsavo.model;

/**
 * A scanned coupon: its owner, its value and the least spend it needs.
 */
public class CouponInfosV1 {
    private Integer couponId;
    private double money;
    private double minMoney;
    private UserInfoV1 user;

    public Integer getCouponId() {
        return couponId;
    }

    public double getMoney() {
        return money;
    }

    public double getMinMoney() {
        return minMoney;
    }

    public UserInfoV1 getUser() {
        return user;
    }
}
