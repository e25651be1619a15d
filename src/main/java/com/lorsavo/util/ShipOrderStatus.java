package com.lorsavo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the courier's delivery states (order_status / tcps_status of the shipping replies).
 */
public class ShipOrderStatus {
    public static final Map<Integer, String> st = new HashMap<>();

    static {
        st.put(101, "等待骑手接单");
        st.put(102, "骑手已接单");
        st.put(201, "骑手已到店");
        st.put(202, "骑手已取货");
        st.put(301, "配送中");
        st.put(302, "已送达");
        st.put(401, "配送已取消");
        st.put(501, "配送异常");
    }
}
