package com.lorsavo.model;

/**
 * One goods line of a sale in the sales history.
 */
public class GoodsListBean {
    private String goods_name;
    private String list_pic_url;
    private int number;

    public String getGoods_name() {
        return goods_name;
    }

    public String getList_pic_url() {
        return list_pic_url;
    }

    public int getNumber() {
        return number;
    }
}
