/*
 * Drives a USB receipt printer through CLTUsbController, using one lazily built instance that
 * holds the controller and the chosen UsbDevice shared by every print method. initUsbDevice must
 * run first to create the controller. send, sendPrint and testPrint then rescan devices, refuse to
 * print on a paper-out status or missing permission, and stream GBK-encoded text between ESC !
 * print-mode bytes. printOnline skips those checks and also rasterises a QR code of the order id.
 * calcGoodsNameSpace pads or wraps product names so the quantity and price columns stay aligned.
 */
package com.lorsavo.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.model.GoodsEntity;
import com.lorsavo.model.OrderDetailOutEntity;
import com.lorsavo.model.OrderDetailOutListEntity;
import com.lorsavo.model.OrderInfoEnity;
import com.king.zxing.util.CodeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UsbPrintUtils {
    /**
     * Null until initUsbDevice runs and again after close; every print path checks it or relies on
     * the caller having initialised it.
     */
    CLTUsbController usbCtrl = null;
    /**
     * The device chosen by the last connectUsbDevice scan. It is not cleared by close, so it can
     * outlive the controller that found it.
     */
    UsbDevice dev = null;
    /**
     * volatile so the double-checked locking in getInstance never exposes a half-built instance to
     * another thread.
     */
    private static volatile UsbPrintUtils instance;

    private UsbPrintUtils() {
    }

    /**
     * The first check avoids locking once the instance exists. The second check inside the lock
     * stops two racing threads from each creating one.
     */
    public static UsbPrintUtils getInstance() {
        if (instance == null) {
            synchronized (UsbPrintUtils.class) {
                if (instance == null) {
                    instance = new UsbPrintUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the main looper and is handed to CLTUsbController; a message with what 0 shows a
     * toast saying USB access was granted, and other codes are ignored.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(BKBApplication.context, "已获取USB设备访问权限", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reuses an existing controller, so the first Activity passed in is the one kept until close.
     * The data table is rebuilt on every call.
     */
    public void initUsbDevice(Activity activity) {
        if (null == usbCtrl) {
            usbCtrl = new CLTUsbController(activity, mHandler);
        }
        initData();
    }

    /**
     * Any exception from the permission check is logged and reported as not connected, so callers
     * only ever see true or false.
     */
    public boolean isConnectUsbDevice() {
        try {
            if (null != usbCtrl) {
                return usbCtrl.isHasPermission(dev);
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private int[][] u_infor;

    /**
     * Fills six rows of two ints each.
     */
    private void initData() {
        u_infor = new int[6][2];
        u_infor[0][0] = 7358;
        u_infor[0][1] = 3;
        u_infor[1][0] = 7344;
        u_infor[1][1] = 3;
        u_infor[2][0] = 1155;
        u_infor[2][1] = 22336;
        u_infor[3][0] = 1171;
        u_infor[3][1] = 34656;
        u_infor[4][0] = 1046;
        u_infor[4][1] = 20497;
        u_infor[5][0] = 1046;
        u_infor[5][1] = 43707;
    }

    /**
     * Nulling the field makes the next initUsbDevice build a fresh controller.
     */
    public void close() {
        if (null != usbCtrl) {
            usbCtrl.close();
        }
        usbCtrl = null;
    }

    /**
     * Expects usbCtrl to be non-null whenever dev is set; the print methods check usbCtrl before
     * calling this. A null dev counts as no permission and shows the reconnect toast.
     */
    public boolean CheckUsbPermission() {
        if (null != dev && usbCtrl.isHasPermission(dev)) {
            return true;
        } else {
            Toast.makeText(BKBApplication.context, "无USB设备访问权限,请重新连接USB设备", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Closes the controller before rescanning. Iteration overwrites dev with each device, so the
     * last one in the map's iteration order wins. An empty list leaves dev at its previous value.
     */
    public void connectUsbDevice() {
        if (null != usbCtrl) {
            usbCtrl.close();
            UsbDevice device;
            HashMap<String, UsbDevice> deviceList = usbCtrl.getUsbList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                Log.e("getDeviceList", "getDeviceList: " + device.getProductName());
                dev = device;
            }
            // Only requests permission when it is missing. The result arrives later through the
            // controller, so this call does not make the device usable immediately.
            if (null != dev && !usbCtrl.isHasPermission(dev)) {
                usbCtrl.getPermission(dev);
            }
        }
    }

    /**
     * Prints a received order after rescanning the device. It returns false when there is no
     * controller, no device, no paper or no permission, and when any send throws.
     */
    public boolean send(OrderDetailOutListEntity orderDetail) {
        if (null != usbCtrl) {
            connectUsbDevice();
        }
        if (null != usbCtrl) {
            if (null != dev) {
                // A status byte of 56 from the device leads to the add-paper toast and no
                // printing.
                if (usbCtrl.revByte(dev) == 56) {
                    Toast.makeText(BKBApplication.context, "请添加打印纸", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    if (CheckUsbPermission()) {
                        OrderInfoEnity orderInfo = orderDetail.getData().getOrder_info_enity();
                        List<OrderDetailOutEntity> goodsList = orderDetail.getData().getEntity();
                        try {
                            // ESC ! n sets the print mode. OR-ing 0x10 into the zero third byte
                            // gives n = 0x10, double height in ESC/POS, for the merchant name
                            // line.
                            byte[] cmd = new byte[3];
                            cmd[0] = 0x1b;
                            cmd[1] = 0x21;
                            cmd[2] = (byte) (cmd[2] | 0x10);
                            usbCtrl.sendByte(cmd, dev);
                            usbCtrl.sendMsg(orderInfo.getMer_name() + "\n", "GBK", dev);
                            // Clearing bit 0x10 returns n to 0, so the rest of the receipt prints
                            // at normal size.
                            cmd[2] &= ~0x10;
                            usbCtrl.sendByte(cmd, dev);

                            String temp =
                                    "时间:" + "   " + orderInfo.getOrder_time() + "\n"
                                            + String.format("订单号:%s", "  " + orderInfo.getOrder_id() + "\n")
                                            + String.format("付款人:%s", "  " + orderInfo.getCust_name() + "\n")
                                            + String.format("地址:%s", "  " + orderInfo.getCust_address() + "\n\n")
                                            + "-------------------------------- " + "\n"
                                            + "商品　　　　　　　数量　　　单价" + "\n";
                            usbCtrl.sendMsg(temp, "GBK", dev);

                            // Each item prints a separator, a padded name with quantity and price,
                            // then a line with spec and unit. The full-width spaces depend on the
                            // name being padded to 7 full-width characters.
                            for (OrderDetailOutEntity goods : goodsList) {
                                String goodsName = calcGoodsNameSpace(goods.getPd_name());
                                String goodsInfo =
                                        "-------------------------------- " + "\n"
                                                + goodsName + "　　"
                                                + goods.getNum() + "　　　"
                                                + goods.getOut_price() + "\n"
                                                + goods.getPd_spec() + " 单位：" + goods.getPd_unit() + "\n";

                                usbCtrl.sendMsg(goodsInfo, "GBK", dev);
                            }

                            // The trailing blank lines feed paper so the total clears the printer
                            // before the receipt is torn off.
                            usbCtrl.sendMsg(
                                    "-------------------------------- " + "\n"
                                            + "订单金额:" + "    " + orderInfo.getWithdraw()
                                            + "元" + "\n\n\n\n\n",
                                    "GBK", dev);
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(BKBApplication.context, "发送失败！", Toast.LENGTH_SHORT).show();
                            return false;
                        }

                    } else {
                        return false;
                    }
                }

            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Prints without rescanning or checking permission or paper, so it depends on dev and usbCtrl
     * set by earlier calls. A null controller or any other failure throws inside the try and
     * yields false.
     */
    public boolean printOnline(OrderDetailOutListEntity orderDetail) {

        try {
            OrderInfoEnity orderInfo = orderDetail.getData().getOrder_info_enity();
            List<OrderDetailOutEntity> goodsList = orderDetail.getData().getEntity();
            byte[] cmd = new byte[3];
            cmd[0] = 0x1b;
            cmd[1] = 0x21;
            cmd[2] = (byte) (cmd[2] | 0x10);
            usbCtrl.sendByte(cmd, dev);
            usbCtrl.sendMsg(orderInfo.getMer_name() + "\n", "GBK", dev);
            cmd[2] &= ~0x10;
            usbCtrl.sendByte(cmd, dev);

            // A pay_id of -1 adds a self-pickup line and a separator before the order details.
            if (orderInfo.getPay_id() == -1) {
                usbCtrl.sendByte("用户自提\n".getBytes("GBK"), dev);
                usbCtrl.sendByte(("-------------------------------- " + "\n").getBytes("GBK"), dev);
            }

            String temp =
                    "时间:" + "　　" + orderInfo.getOrder_time() + "\n"
                            + "订单号:" + "　　" + orderInfo.getOrder_id() + "\n"
                            + "付款人:" + "　　" + orderInfo.getCust_name() + "\n"
                            + "地址:" + "　　" + orderInfo.getCust_address() + "\n"
                            + "-------------------------------- " + "\n";
            usbCtrl.sendMsg(temp, "GBK", dev);
            usbCtrl.sendMsg("商品　　　　　数量　　　单价" + "\n", "GBK", dev);

            for (OrderDetailOutEntity goods : goodsList) {
                String goodsName = calcGoodsNameSpace(goods.getPd_name());

                usbCtrl.sendByte("--------------------------------".getBytes("GBK"), dev);
                String goodsInfo =
                        goodsName + "　　"
                                + goods.getNum() + "　　"
                                + goods.getOut_price()
                                + "\n";
                usbCtrl.sendByte(goodsInfo.getBytes("GBK"), dev);

                goodsInfo =
                        "单位：" + "    " + goods.getPd_unit() + "\n";
                usbCtrl.sendByte(goodsInfo.getBytes("GBK"), dev);

            }

            usbCtrl.sendByte("--------------------------------\n".getBytes("GBK"), dev);

            String line =
                    "订单金额: " + orderInfo.getWithdraw() +"元" + "\n";
            usbCtrl.sendByte(line.getBytes("GBK"), dev);

            usbCtrl.sendByte("--------------------------------\n".getBytes("GBK"), dev);
            usbCtrl.sendByte("取货码，用于扫码出货。".getBytes("GBK"), dev);

            // Encodes the order id as a 400-pixel QR code for scanning at pickup.
            Bitmap bitMap = CodeUtils.createQRCode(orderInfo.getOrder_id() + "", 400);

            // 56 bytes holds the 8-byte raster header plus 48 row bytes. 48 is 384 / 8 when
            // getWidth() matches the 384 passed to initCanvas.
            byte[] temp2 = new byte[56];

            // Draws the QR bitmap at the top-left of a canvas 384 wide. printDraw returns the
            // packed pixel bytes that the loop below slices row by row.
            CLTPrintPic mCLTPrintPic = new CLTPrintPic();
            mCLTPrintPic.initCanvas(384);
            mCLTPrintPic.initPaint();
            mCLTPrintPic.drawImage(0, 0, bitMap);
            byte[] sendData = mCLTPrintPic.printDraw();
            // k walks sendData across all rows, while n restarts at 0 for each row's buffer.
            int k = 0, n = 0;
            for (int m = 0; m < mCLTPrintPic.getLength(); m++) {
                // GS v 0 raster header, followed by one row of image data
                n = 0;
                temp2[n++] = 0x1d;
                temp2[n++] = 0x76;
                temp2[n++] = 0x30;
                temp2[n++] = 0x00;
                // xL is bytes per row and xH is 0. yL = 1 and yH = 0 make each GS v 0 command one
                // dot high, so a 384-wide image sends 48 data bytes per command.
                temp2[n++] = (byte) (mCLTPrintPic.getWidth() / 8);
                temp2[n++] = 0x00;
                temp2[n++] = 0x01;
                temp2[n++] = 0x00;

                // With width 384 this copies 48 bytes, filling temp2 from index 8 to 55. Any other
                // width would leave stale bytes or overrun the 56-byte buffer.
                for (int i = 0; i < mCLTPrintPic.getWidth() / 8; i++)
                    temp2[n++] = sendData[k++];
                usbCtrl.sendByte(temp2, dev);
            }

            line =
                    "--------------------------------" + "\n\n\n\n";
            usbCtrl.sendByte(line.getBytes("GBK"), dev);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Prints a locally built order list. It follows the same device, paper and permission gating
     * as send, but the whole body is inside the try, so scanning failures also show the
     * send-failed toast.
     */
    public boolean sendPrint(List<GoodsEntity.DataBean> list, boolean isVip, String orderId, String userName, String price, String couponPrice) {
        try {
            if (null != usbCtrl) {
                connectUsbDevice();
            }
            if (null != usbCtrl) {
                if (null != dev) {
                    if (usbCtrl.revByte(dev) == 56) {
                        Toast.makeText(BKBApplication.context, "请添加打印纸", Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        if (CheckUsbPermission()) {
                            byte[] cmd = new byte[3];
                            cmd[0] = 0x1b;
                            cmd[1] = 0x21;
                            cmd[2] = (byte) (cmd[2] | 0x10);
                            // ESC a n sets justification. ORing 0x49 into 0 gives n = 0x49 for the
                            // centred title.
                            byte[] center = new byte[3];
                            center[0] = 0x1B;
                            center[1] = 0x61;
                            center[2] = (byte) (center[2] | 0x49);
                            usbCtrl.sendByte(cmd, dev);
                            usbCtrl.sendByte(center, dev);
                            usbCtrl.sendMsg("订单信息\n", "GBK", dev);
                            cmd[2] &= ~0x10;
                            usbCtrl.sendByte(cmd, dev);
                            // 0x49 & 0x02 is 0, so the following ESC a command resets n to 0 for
                            // the body text.
                            center[2] &= 0x02;
                            usbCtrl.sendByte(center, dev);
                            // The receipt time is the current device clock formatted with pattern,
                            // not a time taken from the order.
                            SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern, Locale.CHINA);
                            // Non-VIP orders print a fixed non-member label in place of userName.
                            if (!isVip) {

                                String temp =
                                        "时间:" + "   " + sDateFormat.format(new Date()) + "\n"
                                                + String.format("订单号:%s", "  " + orderId + "\n")
                                                + String.format("付款人:%s", "  " + "非会员" + "\n\n")
                                                + "-------------------------------- " + "\n"
                                                + "商品　　　　　数量　　　单价" + "\n";
                                usbCtrl.sendMsg(temp, "GBK", dev);
                            } else {
                                String temp =
                                        "时间:" + "   " + sDateFormat.format(new Date()) + "\n"
                                                + String.format("订单号:%s", "  " + orderId + "\n")
                                                + String.format("付款人:%s", "  " + userName + "\n\n")
                                                + "-------------------------------- " + "\n"
                                                + "商品　　　　　数量　　　单价" + "\n";
                                usbCtrl.sendMsg(temp, "GBK", dev);
                            }

                            for (GoodsEntity.DataBean goods : list) {
                                String goodsName = calcGoodsNameSpace(goods.getName());
                                // VIP lines show unit price and retail price separated by "|".
                                // Others show only the unit price after extra spacing to keep the
                                // column.
                                String goodsInfo =
                                        "-------------------------------- " + "\n"
                                                + goodsName + "　　"
                                                + goods.getShopNum() + " "
                                                + (isVip ? goods.getUnit_price() + "|" + goods.getRetail_price() : "　　" + goods.getUnit_price())
                                                + "\n"
                                                + "单位：" + "   " + goods.getGoods_unit() + "\n";

                                usbCtrl.sendMsg(goodsInfo, "GBK", dev);
                            }
                            usbCtrl.sendMsg(
                                    "-------------------------------- " + "\n"
                                            + "已优惠:" + "    " + couponPrice + "元" + "\n",
                                    "GBK", dev);
                            usbCtrl.sendMsg(
                                    "-------------------------------- " + "\n"
                                            + "订单金额:" + "    " + price + "元" + "\n\n\n\n\n",
                                    "GBK", dev);
                            return true;
                        } else {
                            return false;
                        }
                    }

                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Toast.makeText(BKBApplication.context, "发送失败！", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Prints a fixed sample order with the same gating as send. The sample name is 12 characters,
     * so it exercises the wrapping branch of calcGoodsNameSpace.
     */
    public boolean testPrint() {
        if (null != usbCtrl) {
            connectUsbDevice();
        }
        if (null != usbCtrl) {
            if (null != dev) {
                if (usbCtrl.revByte(dev) == 56) {
                    Toast.makeText(BKBApplication.context, "请添加打印纸", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    if (CheckUsbPermission()) {
                        try {
                            String orderId = "11111";
                            SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern, Locale.CHINA);
                            byte[] cmd = new byte[3];
                            cmd[0] = 0x1b;
                            cmd[1] = 0x21;
                            cmd[2] = (byte) (cmd[2] | 0x10);
                            usbCtrl.sendByte(cmd, dev);
                            usbCtrl.sendMsg("订单信息\n", "GBK", dev);
                            cmd[2] &= ~0x10;
                            usbCtrl.sendByte(cmd, dev);
                            String temp =
                                    "时间:" + "   " + sDateFormat.format(new Date()) + "\n"
                                            + String.format("订单号:%s", "  " + orderId + "\n")
                                            + String.format("付款人:%s", "  " + "非会员" + "\n\n")
                                            + "-------------------------------- " + "\n"
                                            + "商品　　　　　　　数量　　　单价" + "\n";
                            usbCtrl.sendMsg(temp, "GBK", dev);

                            String goodsName = "可乐可乐可乐可乐可变变变";
                            goodsName = calcGoodsNameSpace(goodsName);
                            String goodsInfo =
                                    "-------------------------------- " + "\n"
                                            + goodsName + "　　"
                                            + "1" + "　　　　"
                                            + "22" + "\n"
                                            + "单位：" + "斤";

                            usbCtrl.sendMsg(goodsInfo, "GBK", dev);

                            return true;
                        } catch (Exception e) {
                            Toast.makeText(BKBApplication.context, "发送失败！", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    } else {
                        return false;
                    }
                }

            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Shared by sendPrint and testPrint for the printed time.
     */
    private String pattern = "yyyy-MM-dd HH:mm:ss";

    /**
     * Pads with full-width spaces to 7 characters. A longer name is split after 7 characters and
     * padded so the whole string, newline included, reaches 14. A null name throws.
     */
    private String calcGoodsNameSpace(String goodsName) {
        // For example, "可乐" gives 7 - 2 = 5 padding spaces, so the name fills 7 columns.
        int nameNum = 7 - goodsName.length();

        if (nameNum >= 0) {

            for (int i = 0; i < nameNum; i++) {
                goodsName += "　";
            }
        } else {
            // For the 12-character test name this gives 7 characters, a newline and 5 more, 13 in
            // total.
            goodsName = goodsName.substring(0, 7) + "\n" + goodsName.substring(7);
            // Continuing that example, 14 - 13 = 1 space is added. Names of 14 or more characters
            // make this negative, so no padding is added and the second line runs long.
            nameNum = 7 * 2 - goodsName.length();

            for (int i = 0; i < nameNum; i++) {
                goodsName += "　";
            }
        }
        return goodsName;
    }
}
