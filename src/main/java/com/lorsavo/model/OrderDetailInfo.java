/*
 * Nests DataBean.OrderGoodsBean, one goods line of an online order with price, picture and count.
 * The outer classes hold no fields.
 */
package com.lorsavo.model;

/**
 * An online order's detail; CheckOutOrderDetailActivity fills its goods lines.
 */
public class OrderDetailInfo {

    public static class DataBean {

        public static class OrderGoodsBean {
            /**
             * Boxed Double, so it is null when absent; unbox only after a check.
             */
            private Double retail_price;
            private String list_pic_url;
            /**
             * Quantity on the line, 0 when absent.
             */
            private int number;

            public Double getRetail_price() {
                return retail_price;
            }

            public void setRetail_price(Double retail_price) {
                this.retail_price = retail_price;
            }

            public String getList_pic_url() {
                return list_pic_url;
            }

            public void setList_pic_url(String list_pic_url) {
                this.list_pic_url = list_pic_url;
            }

            public int getNumber() {
                return number;
            }

            public void setNumber(int number) {
                this.number = number;
            }
        }
    }
}
