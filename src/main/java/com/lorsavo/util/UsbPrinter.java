/*
 * Prints order receipts, the shift report and free text on the till's USB printer through the one
 * shared UsbPrintUtils, whose usbCtrl and dev hold all connection state. printOrder fetches the
 * order detail over EasyHttp, reshapes its JSON with toPrintEntity and hands the entity to
 * utils.send. Text jobs all go through print, which reconnects, checks the device, its permission
 * and its status byte, then sends the text as GBK. Failures end in a toast (and a false return for
 * text jobs) instead of an exception reaching the caller.
 */
package com.lorsavo.util;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.HttpCallback;
import com.hjq.http.listener.OnHttpListener;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.ServerApi;
import com.lorsavo.model.CurGenDataV1;
import com.lorsavo.model.OrderDetailOutListEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The till's USB receipt printer, shared by the screens; it prints through UsbPrintUtils and its
 * CLTUsbController.
 */
public class UsbPrinter {
    /**
     * Rule printed between the report's sections and once more at its end.
     */
    private static final String DASH = "--------------------------------\n";
    /**
     * volatile lets double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile UsbPrinter instance;
    /**
     * Holds no connection of its own; every method reads usbCtrl and dev from this shared helper.
     */
    private final UsbPrintUtils utils = UsbPrintUtils.getInstance();

    private UsbPrinter() {
    }

    /**
     * The lock is taken only while instance is still null; the second check stops two racing
     * threads from building two printers.
     */
    public static UsbPrinter getInstance() {
        if (instance == null) {
            synchronized (UsbPrinter.class) {
                if (instance == null) {
                    instance = new UsbPrinter();
                }
            }
        }
        return instance;
    }

    /** context must be an Activity. */
    public void initPrinter(Context context) {
        // The cast throws ClassCastException for a non-Activity context; the device is set up
        // before the connection is opened.
        utils.initUsbDevice((Activity) context);
        utils.connectUsbDevice();
    }

    /**
     * Loads the order from the server and prints it as a receipt. context is the calling screen
     * (a LifecycleOwner and OnHttpListener).
     */
    public void printOrder(Context context, String orderId) {
        // The request is tied to the screen's lifecycle, and the callback reports to the same
        // screen as its OnHttpListener.
        EasyHttp.get((LifecycleOwner) context)
                .api(ServerApi.ORDER_DETAIL + "?orderId=" + orderId)
                .request(new HttpCallback<BaseResponse<String>>((OnHttpListener) context) {
                    @Override
                    public void onSucceed(BaseResponse<String> result) {
                        // Forwards the reply to the screen's listener before anything is printed.
                        super.onSucceed(result);
                        // A reply without data prints nothing and shows the server's errmsg.
                        if (result.getData() == null) {
                            BKBApplication.showToast(result.getErrmsg());
                            return;
                        }
                        // The data is a JSON string; a JSONException or RuntimeException from
                        // parsing, reshaping or sending ends in one toast.
                        try {
                            utils.send(toPrintEntity(new JSONObject(result.getData())));
                        } catch (JSONException | RuntimeException e) {
                            BKBApplication.showToast("订单数据错误，无法打印");
                        }
                    }
                });
    }

    /** The order detail reply (orderInfo, orderGoods) in the shape UsbPrintUtils prints. */
    private static OrderDetailOutListEntity toPrintEntity(JSONObject order) throws JSONException {
        // getJSONObject and getJSONArray throw when orderInfo or orderGoods is absent, so both are
        // required. Other fields use opt defaults: mer_name falls back to the shop name, withdraw
        // to "0", order_id to 0, other strings to "".
        JSONObject info = order.getJSONObject("orderInfo");
        JSONObject head = new JSONObject()
                .put("mer_name", info.optString("mer_name", BKBApplication.getShopName()))
                .put("order_id", info.optInt("id"))
                .put("order_sn", info.optString("order_sn"))
                .put("order_time", info.optString("add_time"))
                .put("cust_name", info.optString("consignee"))
                .put("cust_address", info.optString("address"))
                .put("withdraw", info.optString("actual_price", "0"));
        JSONArray goods = order.getJSONArray("orderGoods");
        JSONArray lines = new JSONArray();
        // Each goods item becomes one print line, e.g. {goods_name:"Milk", number:2,
        // retail_price:"3.5"} gives {pd_name:"Milk", num:2, out_price:"3.5", pd_spec:"",
        // pd_unit:""}; pd_spec is always empty.
        for (int i = 0; i < goods.length(); i++) {
            JSONObject g = goods.getJSONObject(i);
            lines.put(new JSONObject()
                    .put("pd_name", g.optString("goods_name"))
                    .put("num", g.optInt("number"))
                    .put("out_price", g.optString("retail_price", "0"))
                    .put("pd_spec", "")
                    .put("pd_unit", g.optString("goods_unit")));
        }
        JSONObject data = new JSONObject().put("order_info_enity", head).put("entity", lines);
        // Gson maps by key, so the keys built above must match OrderDetailOutListEntity's field
        // names exactly.
        return new Gson().fromJson(new JSONObject().put("data", data).toString(), OrderDetailOutListEntity.class);
    }

    /** The shift report; may run off the main thread. False when nothing could be printed. */
    public boolean printCurGenData(List<CurGenDataV1> list, String shopName, String nickName) {
        StringBuilder sb = new StringBuilder();
        // Header: shop name, report title, cashier and the time of printing.
        sb.append(shopName).append("\n交班报表\n")
                .append("收银员: ").append(nickName).append('\n')
                .append("交班时间: ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()))
                .append('\n');
        // One block per entry; an empty list prints just the header and the closing rule.
        for (CurGenDataV1 d : list) {
            sb.append(DASH);
            line(sb, "日期", d.getCurdate());
            line(sb, "销售总额", d.getTotal_price());
            line(sb, "订单数", d.getNum());
            line(sb, "客单价", d.getAvg_price());
            line(sb, "现金", d.getCashier());
            line(sb, "微信", d.getWx());
            line(sb, "支付宝", d.getZfb());
            line(sb, "线上", d.getLine());
            line(sb, "优惠", d.getCoupon_price());
            line(sb, "退款", d.getRefund_price());
        }
        // Ends with a closing rule and four empty lines.
        sb.append(DASH).append("\n\n\n\n");
        return print(sb.toString());
    }

    public boolean printTextNewLine(String text) {
        // Same checks and false results as print.
        return print(text + "\n");
    }

    /** Drops the connection and the controller; initPrinter sets them up again. */
    public void close() {
        utils.close();
    }

    /** Closes the open USB connection; the next print opens it again. */
    public void closeDevice() {
        // Closes only the connection; the controller object stays, unlike close.
        if (utils.usbCtrl != null) {
            utils.usbCtrl.close();
        }
    }

    /**
     * Skips null values, so a missing figure drops its whole line; 12 orders give "订单数: 12".
     */
    private static void line(StringBuilder sb, String label, Object value) {
        if (value != null) {
            sb.append(label).append(": ").append(value).append('\n');
        }
    }

    /**
     * synchronized so a report on a worker thread and another print cannot interleave their bytes;
     * connecting first reopens a device that closeDevice closed.
     */
    private synchronized boolean print(String text) {
        utils.connectUsbDevice();
        CLTUsbController ctrl = utils.usbCtrl;
        if (ctrl == null || utils.dev == null || !ctrl.isHasPermission(utils.dev)) {
            BKBApplication.showToast("USB打印机未连接或无访问权限");
            return false;
        }
        // A status byte of 56 stops the print with the paper toast.
        if (ctrl.revByte(utils.dev) == 56) {
            BKBApplication.showToast("请添加打印纸");
            return false;
        }
        try {
            // Sends the text encoded as GBK.
            ctrl.sendMsg(text, "GBK", utils.dev);
            return true;
        } catch (Exception e) {
            BKBApplication.showToast("发送失败！");
            return false;
        }
    }
}
