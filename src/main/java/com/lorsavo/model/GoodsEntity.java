/*
 * Parses the goods lookup reply: errmsg and a list of DataBean, one per goods. DataBean mixes
 * server fields with cart state (shopNum, choose) and setters for its three prices, so one object
 * is edited as it moves through the cart. ScaleSearchDialog reads getData and keeps only goods
 * whose is_delete is 1.
 */
package com.lorsavo.model;

import java.util.List;

/**
 * Goods search reply (/goods/info): the matching goods.
 */
public class GoodsEntity {
    private String errmsg;
    /**
     * Null when the reply carries no data; callers check for that before looping.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    /**
     * One goods line; shopNum, choose and the prices are also kept for the cart.
     */
    public static class DataBean {
        /**
         * Boxed, so it is null when the reply omits it.
         */
        private Integer id;
        private String name;
        private String goods_sn;
        private String goods_unit;
        private String list_pic_url;
        /** Quantity in the cart: grams for weighed goods, cents for "00000000001". */
        private String shopNum;
        /**
         * Selection state, false after parsing.
         */
        private boolean choose;
        /** Retail price. */
        private double unit_price;
        /** Member price. */
        private double retail_price;
        /** Stock-in price. */
        private double extra_price;
        /** 1 = sold by weight. */
        private int is_delete;
        /**
         * Boxed, so it may be null; unbox only after a check.
         */
        private Integer gift_num;
        private int promotion_tag;
        private String promotion_desc;
        private int goods_number;
        private String goods_specification_ids;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getGoods_sn() {
            return goods_sn;
        }

        public String getGoods_unit() {
            return goods_unit;
        }

        public void setGoods_unit(String goods_unit) {
            this.goods_unit = goods_unit;
        }

        public String getList_pic_url() {
            return list_pic_url;
        }

        public String getShopNum() {
            return shopNum;
        }

        /**
         * A string whose unit depends on the goods, as the field comment says.
         */
        public void setShopNum(String shopNum) {
            this.shopNum = shopNum;
        }

        public boolean isChoose() {
            return choose;
        }

        public void setChoose(boolean choose) {
            this.choose = choose;
        }

        public double getUnit_price() {
            return unit_price;
        }

        /**
         * This setter and the two price setters below change only this object, not the server
         * record.
         */
        public void setUnit_price(double unit_price) {
            this.unit_price = unit_price;
        }

        public double getRetail_price() {
            return retail_price;
        }

        public void setRetail_price(double retail_price) {
            this.retail_price = retail_price;
        }

        public double getExtra_price() {
            return extra_price;
        }

        public void setExtra_price(double extra_price) {
            this.extra_price = extra_price;
        }

        /**
         * ScaleSearchDialog keeps only goods for which this returns 1.
         */
        public int getIs_delete() {
            return is_delete;
        }

        public Integer getGift_num() {
            return gift_num;
        }

        public int getPromotion_tag() {
            return promotion_tag;
        }

        public String getPromotion_desc() {
            return promotion_desc;
        }

        public int getGoods_number() {
            return goods_number;
        }

        public String getGoods_specification_ids() {
            return goods_specification_ids;
        }
    }
}
