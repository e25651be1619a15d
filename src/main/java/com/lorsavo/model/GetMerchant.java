/*
 * Groups merchant details, store settings and per-carrier balances. Each field starts as an empty
 * object or list rather than null.
 */
package com.lorsavo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetMerchant implements Serializable {
    public Merchant merchant = new Merchant();
    public StoreInfo storeInfo = new StoreInfo();
    public List<BalanceDetail> balanceDetail = new ArrayList<BalanceDetail>();


    /**
     * The nested classes are inner classes, not static ones. Each instance keeps a reference to a
     * GetMerchant and can only be created through one, and serializing it also serializes that
     * outer object.
     */
    public class Merchant implements Serializable {
     public String wx_store_id; //微信外卖门店id
        public String merName; //商家名称
        public String merAddress; // 商家地址
        public String mobile;   // 商家电话
    }

    public class BalanceDetail implements Serializable {
        public String service_trans_id;
        public String service_trans_name; //第三方物流名称
        public long balance;  //剩余餐豆
    }

    public class StoreInfo implements Serializable {
        public String out_store_id;
        public String wx_store_id;
        public Integer order_pattern; //服务模式（1:派单模式、2:预约下单模式、3:指定平台与运力下单模式、4:自配送模式）
        public String city_id; // 城市id（默认为旗县、自配送模式下为配送城市码）
        public AddressInfo address_info;
        public String service_trans_prefer;
    }

    public class AddressInfo implements Serializable {
        public String area; // 商家地址所在地区（国标）
        public String city; // 商家地址所在地级市（国标）
        public String province;// 商家地址所在省份（国标）
        public String street;   // 详细街道信息
        public String house; // 门牌号
        /**
         * Primitive doubles, so coordinates that were never set read as 0.0 rather than null.
         */
        public double lat;
        public double lng;
        public String phone;
    }
}
