/*
 * Holds one ordered goods line: ids, name, code, unit, quantity, three prices, picture path and
 * gift count. The class has getters only and no constructor that takes values, so its methods
 * never fill the fields.
 */
package com.lorsavo.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderGoods
        implements Serializable {
    private Integer id;
    private Integer order_id;
    private Integer goods_id;
    private String goods_name;
    private String goods_sn;
    private String goods_unit;
    private Integer product_id;
    private Integer number;
    /**
     * Three separate prices are kept as BigDecimal. Nothing here relates them to each other, so
     * the caller chooses which one to charge or show.
     */
    private BigDecimal market_price;
    private BigDecimal retail_price;
    private BigDecimal unit_price;
    private String list_pic_url;
    /**
     * Boxed, so a line with no gift count returns null, not 0.
     */
    private Integer gift_num;

    public Integer getId() {
        return this.id;
    }

    public Integer getOrder_id() {
        return this.order_id;
    }

    public Integer getGoods_id() {
        return this.goods_id;
    }

    public String getGoods_name() {
        return this.goods_name;
    }

    public String getGoods_sn() {
        return this.goods_sn;
    }

    public String getGoods_unit() {
        return this.goods_unit;
    }

    public Integer getProduct_id() {
        return this.product_id;
    }

    public Integer getNumber() {
        return this.number;
    }

    public BigDecimal getMarket_price() {
        return this.market_price;
    }

    public BigDecimal getRetail_price() {
        return this.retail_price;
    }

    public BigDecimal getUnit_price() {
        return this.unit_price;
    }

    public String getList_pic_url() {
        return this.list_pic_url;
    }

    public Integer getGift_num() {
        return this.gift_num;
    }
}
