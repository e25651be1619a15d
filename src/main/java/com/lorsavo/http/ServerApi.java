/*
 * Holds the relative request paths the app sends to its server as public static strings, covering
 * login, orders, payment, goods, cashier and merchant calls. No host is part of them.
 */
package com.lorsavo.http;

public class ServerApi {
	/**
	 * Static fields are initialized in textual order, so every path below that adds SUFFIX uses
	 * SUFFIX as initialized here. Assigning SUFFIX later changes none of them.
	 */
	public static String SUFFIX = "";

	/**
	 * This path, and those from PARTY_SCAN down, do not add SUFFIX. None of the fields are final,
	 * so any code can reassign a path, and readers see the new value at the time they read it.
	 */
	public static String sendPhoneUrl = "/cashier/bindBlt";
	public static String LOGIN_URL = SUFFIX + "/auth/queryMerch";  //登录
	public static String TODO_ORDER = SUFFIX + "/order/queryOrderByOrderStatus";  //待处理订单列表
	public static String QUERY_ORDER = SUFFIX + "/order/queryOrderGoods";  //全部订单列表
	public static String CHANGE_ORDER = SUFFIX + "/order/updateOrderStatus";  //修改订单状态为：已确认||配货中||配送中||已收货||已拒单||已打包
	public static String ORDER_DETAIL = SUFFIX + "/order/detail";  //查看订单详情
	public static String GOODS_INFO = SUFFIX + "/goods/info";  //查看商品详情
	public static String QUERY_USER_BY_COUPON = SUFFIX + "/cashier/auth/queryUserByCoupon";  //通过扫码或者串码获取用户信息
	public static String QUERY_USER = SUFFIX + "/cashier/auth/queryUser";  //通过关键字查询用户


	public static String ORDER_SUBMIT = SUFFIX + "/cashier/order/submit";
	public static String ORDER_SUB_SUBMIT = SUFFIX + "/cashier/order/subSubmit";
	public static String PAY_WXCASHPAY = SUFFIX + "/cashier/pay/wxCashPay";
	public static String PAY_WX_MICROPAY = SUFFIX + "/cashier/pay/wxMicropayPay";
	public static String PAY_WX_MICROPAY_V1 = SUFFIX + "/cashier/pay/micropayPay";
	public static String INDEX_VERSION = SUFFIX + "/index/version";

	public static String QUERY_CUR_GEN_DATA = SUFFIX + "/order/queryCurGenData";

	public static String OFFLINE_LIST = SUFFIX + "/order/offlineList";

	public static String PAY_MX_MICRO_REFUND = SUFFIX + "/cashier/pay/mxMicroRefund";

	public static String PAY_MX_CHECK_ORDER = SUFFIX + "/cashier/order/checkOrderStatus";
	public static String SEND_OUT_GOODS = SUFFIX + "/cashier/order/sendOutGoods";
	public static String SEND_READY_GOODS = SUFFIX + "/cashier/order/sendReadyGoods";
	public static String SEND_MESSAGE = SUFFIX + "/cashier/order/sendMessage";
	public static String RECEIVED_GOODS = SUFFIX + "/cashier/order/receivedGoods";

	public static String CHANGE_GOODS = SUFFIX + "/goods/change";

	public static String UPLOAD_URL = SUFFIX + "/auth/trans";

	public static String PARTY_SCAN = "/party/sanPartyUsers";

	//摊位管理
	public static String MERCHANT_TCPS = "/cashier/merchant";
	//配送员管理
	public static String MERCHANT_TCPS_SHIP = "/cashier/shipping";


	public static String MERCHANT_TCPS_ORDER = "/cashier/onlineOrder";

	//供货商搜索
	public static String MERCHANT_SUPPLIER = "/merchant/querySupplier";

	/**
	 * 用户认证接口
	 */
	public static String USER_INIT = "/auth/init";
}
