package com.lorsavo.adapter.entity;

import com.lorsavo.model.GoodsEntity;

import java.util.List;

/**
 * A hung order: its goods and whether it is the one chosen in the list.
 */
public class PendingTitleInfo {
    private boolean choose;
    private List<GoodsEntity.DataBean> list;

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public List<GoodsEntity.DataBean> getList() {
        return list;
    }

    public void setList(List<GoodsEntity.DataBean> list) {
        this.list = list;
    }
}
