/*
 * Holds one order detail line: product id, name, spec, unit, remark, price as BigDecimal and
 * quantity as Integer.
 */
package com.lorsavo.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderDetailOutEntity implements Serializable {
    private Integer pdId;
    private String pd_name;
    private String pd_spec;
    /**
     * BigDecimal keeps the price as an exact decimal, with no binary floating-point rounding.
     */
    private BigDecimal out_price;
    private Integer num;

    private String pd_unit; //单位

    private String remark; //备注

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * When pd_spec is null, this getter writes "" into the field, so it never returns null and the
     * field stays empty afterwards. The other getters return null unchanged.
     */
    public String getPd_spec() {
        if (pd_spec == null) {
            pd_spec = "";
        }
        return pd_spec;
    }

    public void setPd_spec(String pd_spec) {
        this.pd_spec = pd_spec;
    }

    public Integer getPdId() {
        return pdId;
    }

    public void setPdId(Integer pdId) {
        this.pdId = pdId;
    }

    public String getPd_name() {
        return pd_name;
    }

    public void setPd_name(String pd_name) {
        this.pd_name = pd_name;
    }

    public BigDecimal getOut_price() {
        return out_price;
    }

    public String getPd_unit() {
        return pd_unit;
    }

    public void setPd_unit(String pd_unit) {
        this.pd_unit = pd_unit;
    }

    public void setOut_price(BigDecimal out_price) {
        this.out_price = out_price;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }
}
