/*
 * Prints order receipts on a Bluetooth printer over an RFCOMM socket. The constructor resolves the
 * device from its address, and connect opens the socket that send and sendPrint write to. Both
 * send methods refuse to print unless the shared connected flag is set; each wraps the socket's
 * output stream in a PrintUtil using GBK and writes a header, order fields, one block per item and
 * a total. send takes a whole order entity and can add a QR code, while sendPrint builds the
 * receipt from separate arguments. Failures are shown as Toasts and returned as false rather than
 * thrown.
 */
package com.lorsavo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.lorsavo.model.GoodsEntity;
import com.lorsavo.model.OrderDetailOutEntity;
import com.lorsavo.model.OrderDetailOutListEntity;
import com.lorsavo.model.OrderInfoEnity;
import com.lorsavo.util.PrintUtil;
import com.king.zxing.util.CodeUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PrintDataService {

	private static BluetoothSocket bluetoothSocket = null;
	private Context context = null;
	private String deviceAddress = null;
	/**
	 * Needs a device with Bluetooth, because the constructor calls getRemoteDevice on this adapter
	 * right away.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice device = null;
	/**
	 * Whether the shared socket is connected; static like the socket, so the static disconnect()
	 * resets it for every instance.
	 */
	private static boolean isConnection = false;
	private final static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Parallel to byteCommands: the entry at each of the 13 indexes labels the command at the same
	 * index.
	 */
	final String[] items = { "复位打印机", "标准ASCII字体", "压缩ASCII字体", "字体不放大", "宽高加倍", "取消加粗模式", "选择加粗模式", "取消倒置打印",
			"选择倒置打印", "取消黑白反显", "选择黑白反显", "取消顺时针旋转90°", "选择顺时针旋转90°" };
	final byte[][] byteCommands = { { 0x1b, 0x40, }, // 复位打印机
			{ 0x1b, 0x4d, 0x00, }, // 标准ASCII字体
			{ 0x1b, 0x4d, 0x01, }, // 压缩ASCII字体
			{ 0x1d, 0x21, 0x00, }, // 字体不放大
			{ 0x1d, 0x21, 0x11, }, // 宽高加倍
			{ 0x1b, 0x45, 0x00, }, // 取消加粗模式
			{ 0x1b, 0x45, 0x01, }, // 选择加粗模式
			{ 0x1b, 0x7b, 0x00, }, // 取消倒置打印
			{ 0x1b, 0x7b, 0x01, }, // 选择倒置打印
			{ 0x1d, 0x42, 0x00, }, // 取消黑白反显
			{ 0x1d, 0x42, 0x01, }, // 选择黑白反显
			{ 0x1b, 0x56, 0x00, }, // 取消顺时针旋转90°
			{ 0x1b, 0x56, 0x01, }, // 选择顺时针旋转90°
	};
	/**
	 * Used only by sendPrint to stamp the current time.
	 */
	private String pattern = "yyyy-MM-dd HH:mm:ss";


	/**
	 * 构造器
	 * 
	 * @param context
	 *            上下文
	 * @param deviceAddress
	 *            蓝牙地址
	 */
	public PrintDataService(Context context, String deviceAddress) {

		this.context = context;
		this.deviceAddress = deviceAddress;
		// getRemoteDevice throws IllegalArgumentException for a malformed address, so construction
		// fails before any connect.
		device = bluetoothAdapter.getRemoteDevice(deviceAddress); // 通过MAC地址得到蓝牙设备
	}
	
	public String getDeviceName() {
		return device.getName();
	}

	/**
	 * 连接蓝牙设备
	 */
	public boolean connect() {

		// After one successful connect, later calls return true without touching the socket, until
		// disconnect() closes it.
		if (!isConnection) {
			try {
				// BluetoothSocket.connect blocks until the link is made or an exception is thrown.
				bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
				bluetoothSocket.connect();
				// The flag is set only after connect returns, so a failed attempt leaves it false.
				isConnection = true;

				// Discovery is cancelled only after a successful connect.
				if (bluetoothAdapter.isDiscovering()) {
					System.out.println("关闭适配器！");
					bluetoothAdapter.cancelDiscovery();
				}
			} catch (Exception e) {
				// Any failure closes the partly opened socket and clears the flag, so the next
				// connect call starts over with a new socket.
				disconnect();
				Toast.makeText(context, "连接失败！", Toast.LENGTH_LONG).show();
				
				return false;
			}
			Toast.makeText(context, device.getName()+"连接成功！", Toast.LENGTH_SHORT).show();
			return true;
		} else {
			return true;
		}
	}

	/**
	 * 断开蓝牙设备
	 */
	public static void disconnect() {
		System.out.println("断开蓝牙设备连接");
		// The flag is cleared before close, so even if close throws, the next connect builds a new
		// socket.
		isConnection = false;
		try {
			if (bluetoothSocket != null) {
				bluetoothSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送数据
	 */
	
	public boolean send(OrderDetailOutListEntity out) {
		
		if (isConnection) {				
			OrderInfoEnity entity = out.getData().getOrder_info_enity();
			List<OrderDetailOutEntity> goodsList = out.getData().getEntity();
			try {
				PrintUtil pUtil = new PrintUtil(bluetoothSocket.getOutputStream(),"GBK");
			
				pUtil.printAlignment(1);
				pUtil.printLargeText(entity.getMer_name());
				pUtil.printLine();
				pUtil.printAlignment(0);
				pUtil.printLine();
				// A pay_id of -1 adds this text line and also suppresses the QR code further down;
				// the two checks must stay in step.
				if(entity.getPay_id()==-1){
					pUtil.printText("用户自提");
					pUtil.printLine();
				}
				pUtil.printTwoColumn("时间:",entity.getOrder_time());
				pUtil.printLine();
				pUtil.printTwoColumn("订单号:",""+entity.getOrder_sn());
				pUtil.printLine();
				pUtil.printTwoColumn("付款人:",entity.getCust_name());
				pUtil.printLine();
				pUtil.printTwoColumn("地址:",entity.getCust_address());
				pUtil.printLine();
				pUtil.printDashLine();
				pUtil.printLine();
				pUtil.printText("商品");
				pUtil.printTabSpace(2);
				pUtil.printText("数量");
				pUtil.printTabSpace(1);
				pUtil.printText("    单价");
				pUtil.printLine();
				// Each item prints a dashed separator, a three-column row of name, quantity and
				// out price, then its spec and unit; an empty list goes straight from the column
				// header to the total.
				for (OrderDetailOutEntity e:goodsList){
					pUtil.printDashLine();
					pUtil.printThreeColumn(e.getPd_name(),
							""+e.getNum(),
							""+e.getOut_price());
					pUtil.printTwoColumn(e.getPd_spec(),"单位:"+e.getPd_unit());
				}				
				pUtil.printDashLine();
				pUtil.printLine();
				pUtil.printTwoColumn("订单金额:",entity.getWithdraw()+"元");
				pUtil.printLine();
				if(!(entity.getPay_id()==-1)){
					pUtil.printText("取货码，用于扫码出货。");
					// The QR code encodes order_id as a decimal string, with 400 passed as the
					// size.
					Bitmap bitmap = CodeUtils.createQRCode(""+entity.getOrder_id(), 400);
					pUtil.printBitmap(bitmap);
				}
				pUtil.printDashLine();
				// Only send ends with this printLine(4) call; sendPrint stops after its total.
				pUtil.printLine(4);

			} catch (Exception e) {
				// An exception stops the receipt partway; anything already written to the stream
				// is not taken back.
				Toast.makeText(context, "发送失败！", Toast.LENGTH_SHORT).show();
				return false;
			}

		} else {
			Toast.makeText(context, "蓝牙打印机未连接，请重新连接！", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
	public boolean sendPrint(List<GoodsEntity.DataBean> list, boolean isVip,
							 String orderId, String userName, String price) {

		if (isConnection) {

			try {
				// Unlike send, the title is fixed, the time is the current moment and not a stored
				// order time, no address or QR code is printed, and the total is the caller's
				// price string.
				PrintUtil pUtil = new PrintUtil(bluetoothSocket.getOutputStream(),"GBK");
				pUtil.printAlignment(1);
				pUtil.printLargeText("订单信息");
				pUtil.printLine();
				pUtil.printAlignment(0);
				pUtil.printLine();

				SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern,
						Locale.CHINA);

				pUtil.printTwoColumn("时间:", sDateFormat.format(new Date()));
				pUtil.printLine();
				pUtil.printTwoColumn("订单号:", orderId + "");
				pUtil.printLine();
				// The payer line appears only for VIP orders.
				if (isVip) {
					pUtil.printTwoColumn("付款人:", userName);
					pUtil.printLine();
				}

				pUtil.printDashLine();
				pUtil.printLine();
				pUtil.printText("商品");
				pUtil.printTabSpace(2);
				pUtil.printText("数量");
				pUtil.printTabSpace(1);
				pUtil.printText("    单价");
				pUtil.printLine();
				for (GoodsEntity.DataBean e : list) {
					pUtil.printDashLine();
					// The price column follows isVip: true prints getRetail_price, false prints
					// getUnit_price.
					pUtil.printThreeColumn(e.getName(), e.getShopNum() + "",
							(isVip?e.getRetail_price():e.getUnit_price()) + "");
					// The left column is always the literal label, not a value from the item.
					pUtil.printTwoColumn("规格","单位:"+e.getGoods_unit());
				}
				pUtil.printDashLine();
				pUtil.printLine();
				pUtil.printTwoColumn("订单金额:", price + "元");
				pUtil.printLine();
			} catch (Exception e) {
				Toast.makeText(context, "发送失败！", Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;

		} else {
			Toast.makeText(context, "设备未连接，请重新连接！", Toast.LENGTH_SHORT).show();
			return false;
		}

	}
}
