/*
 * Drives one BLE exchange with a device: once connected it discovers services, turns on
 * notifications for one characteristic of a fixed service, and then answers each notified value by
 * writing to another characteristic of that service or by ending the session. Control runs from
 * onConnectionStateChange to onServicesDiscovered and then to repeated onCharacteristicChanged
 * calls. The action given to the constructor is written only when the device notifies A90D.
 * Results go to the optional SuperAutoHumenInterface, and the A00D and A70D replies end the
 * session.
 */
package com.lorsavo.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.lorsavo.util.BytesUtil;

import java.util.UUID;

public class GattCallback extends BluetoothGattCallback{
	
	private String TAG = "GattCallback";
	
	private String serviceId = "0000FFB0-0000-1000-8000-00805F9B34FB"; //服务的UUID号
	private String notifyId = "0000FFB2-0000-1000-8000-00805F9B34FB"; //服务的通知号
	private String writeId = "0000FFB1-0000-1000-8000-00805F9B34FB"; //通道的UUID号
	private String descriptorId = "00002902-0000-1000-8000-00805f9b34fb"; //描述（特征）的UUID号
	
	/**
	 * Hex string that write parses with BytesUtil.getBytesFromHexString; it is sent again on every
	 * A90D notification.
	 */
	private String action = ""; //需要执行动作的指令

	/**
	 * Parsed once and reused by onServicesDiscovered and write, while the other ids are parsed on
	 * each use.
	 */
	private UUID serviceUuid = UUID.fromString(serviceId);

    SuperAutoHumenInterface inter; //回调接口
	
	public GattCallback(SuperAutoHumenInterface inter,String action){
		this.inter = inter;
		this.action = action;
	}
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
 
		//判断连接状态
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			//连接成功
			Log.d(TAG, "====》连接成功");
			//启用服务的发现
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

			//连接失败
			Log.d(TAG, "====》连接失败");
			// Every listener call is null-guarded, so the callback runs without a listener; any
			// reported disconnection gives code 1.
			if(inter!=null) inter.operateError(1,"连接失败");
		}
 
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// On a failed discovery nothing is reported to the listener and no notifications are set
		// up.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.d(TAG, "====服务连接成功====");
			BluetoothGattService service = gatt.getService(serviceUuid);
			if(service!=null){
				BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(notifyId));
				//启动通知
				gatt.setCharacteristicNotification(notify, true); 
				
				Log.d(TAG, "====启用通知====");
				if(notify!=null){
					Log.d(TAG, "====启用通知成功！====");
					BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID.fromString(descriptorId));
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// Notified values reach onCharacteristicChanged only after this descriptor
					// write with ENABLE_NOTIFICATION_VALUE takes effect on the device.
					gatt.writeDescriptor(descriptor);
				}
			}			
		}
	}
	
	/**
	 * Looks the service up again on each call and does nothing when the service or the write
	 * characteristic is absent; the boolean from writeCharacteristic is not checked.
	 */
	private void write(BluetoothGatt gatt,String input){
		BluetoothGattService service = gatt.getService(serviceUuid);
		Log.d(TAG, "====开始写入: "+input);
		if (service != null) {
			//写入指令
			byte[] commandBytes = BytesUtil.getBytesFromHexString(input);
			
			BluetoothGattCharacteristic write = service.getCharacteristic(UUID.fromString(writeId));
			if(write != null){
				write.setValue(commandBytes);
				gatt.writeCharacteristic(write);
			}
		}			
	}
 
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue();
		// The whole value is compared as one hex string, so it must equal a four-digit code
		// exactly (case-insensitive); any other value is only logged.
		String retString = BytesUtil.getHexStringFromBytes(value);
		Log.d(TAG, "====通知写入返回值: "+retString);
		
		//判断通知后的返回值是否为开始连接指令
		if("FCCF".equalsIgnoreCase(retString)){
			if(inter!=null) inter.operateSuccess(0, "开始断连指令");
			write(gatt,"a902fccf");
		}
		
		//判断通知后的返回值是否为开始执行指令
		if("A90D".equalsIgnoreCase(retString)){
			//写入指令
			if(inter!=null) inter.operateSuccess(0, "开始执行指令..."+action);
			write(gatt,action);
		}
		
		//判断通知后的返回值是否为设置成功
		if("A00D".equalsIgnoreCase(retString)){
			if(inter!=null) inter.operateSuccess(0, "密码设置成功");
			// Disconnect comes before close; once closed, this BluetoothGatt cannot be reused, so
			// a new exchange needs a new connection.
			gatt.disconnect();
			gatt.close();
		}
				
		//判断通知后的返回值是否为开门成功
		if("A70D".equalsIgnoreCase(retString)){
			// The only success reported with code 1; the other replies report 0.
			if(inter!=null) inter.operateSuccess(1, "开门成功");
			gatt.disconnect();
			gatt.close();
		}
	}
}
