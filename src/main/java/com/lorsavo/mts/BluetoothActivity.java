/*
 * Screen for choosing a Bluetooth printer and setting up a Bluetooth door device. onCreate loads
 * the saved door address and open time into two fields, asks for fine location permission, and
 * hands the device lists and buttons to BluetoothAction. returnView acts on the clicked view's id:
 * it copies the stored blueDevice name into the address field, saves the settings locally and
 * posts them to the server, writes a new door password over GATT, or sends an open-door command
 * over GATT. Door settings are kept as one string under BLUETOOTH_OPEN_DOOR_CONFIG, parsed and
 * rebuilt through BlueOpenDoorSet.
 */
package com.lorsavo.mts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.chanlaituan.mall.R;
import com.google.gson.Gson;
import com.hjq.http.EasyHttp;
import com.hjq.http.body.JsonBody;
import com.hjq.http.listener.HttpCallback;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.bluetooth.BlueOpenDoorSet;
import com.lorsavo.bluetooth.BluetoothAction;
import com.lorsavo.bluetooth.GattCallback;
import com.lorsavo.bluetooth.SuperAutoHumenInterface;
import com.lorsavo.dialog.PendingVipDialog;
import com.lorsavo.http.BaseResponse;
import com.lorsavo.http.request.SendCallRequest;
import com.king.zxing.util.LogUtils;

import java.util.List;

public class BluetoothActivity extends AbstractActivity {


    //初始化变量
    private String TAG = getClass().getName();
    /**
     * Same object as this; passed to BluetoothAction as its context.
     */
    private Context context = null;
    /**
     * Created in initListener; onDestroy unregisters it if it is set.
     */
    private BluetoothAction bluetoothAction = null;

    private EditText et_openDoor = null;
    /**
     * Preferences key for the serialized BlueOpenDoorSet.
     */
    public static String BLUETOOTH_OPEN_DOOR_CONFIG = "BLUETOOTH_OPEN_DOOR_CONFIG";
    private EditText et_open_door_time;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setTitle("蓝牙打印");
        // Must come before the get below, which reads sp, and before setContentView for the
        // title feature.
        HideTitle();
        setContentView(R.layout.activity_bluetooth);
        et_openDoor = (EditText) findViewById(R.id.et_open_door_swith);
        et_open_door_time = (EditText) findViewById(R.id.et_open_door_time);
        // Empty when nothing was saved; the fields then show whatever toObject leaves for empty
        // input.
        String data = get(BLUETOOTH_OPEN_DOOR_CONFIG);
        BlueOpenDoorSet set = new BlueOpenDoorSet();
        set.toObject(data);
        et_openDoor.setText(set.getAddress());
        et_open_door_time.setText(set.getTime());
        // Permission is requested before the device lists are built, and the screen goes on
        // loading whether or not it is granted.
        requestPermissions();
        initListener();
    }

    /**
     * 请求权限。
     */
    @SuppressLint("NewApi")
    private void requestPermissions() {
        // A grant does nothing here; a denial only shows a toast.
        XXPermissions.with(this).permission(Manifest.permission.ACCESS_FINE_LOCATION).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean allGranted) {
            }

            @Override
            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                showMsg("请先授权才能使用蓝牙功能。");
            }
        });
    }


    //Button点击事件

    /**
     * 处理按钮点击。
     *
     * @param v
     */
    public void returnView(View v) {
        if (v.getId() == R.id.return_Bluetooth_btn_global) {
            finish();
        }else if (v.getId() == R.id.btn_blue_door_address){
            Log.i(TAG,"======设置开关蓝牙设备");
            // Same key that getPrintDevice reads, so the address field gets the saved printer's
            // name; it stays empty until a device is chosen.
            String blueName  = get("blueDevice");
            if(TextUtils.isEmpty(blueName)){
                showMsg("你未选中已配对的蓝牙设备！");
            }else{
                et_openDoor.setText(blueName);
            }
        }else if (v.getId() == R.id.btn_save_config){
           // The open time is sent as a whole number of seconds; other text is refused before
           // anything is saved.
           if (!et_open_door_time.getText().toString().matches("\\d+")) {
               showMsg("开门时间须为整数");
               return;
           }
           // Starts from the stored settings, so whatever else toObject loads, such as the
           // password, is kept; only the address and time change.
           String data = get(BLUETOOTH_OPEN_DOOR_CONFIG);
           BlueOpenDoorSet set = new BlueOpenDoorSet();
           Log.i(TAG,"=====保存前："+data);
           set.toObject(data);
           set.setAddress(et_openDoor.getText().toString());
           set.setTime(et_open_door_time.getText().toString());
           // Saved locally before the request is sent, so a failed request does not undo the local
           // copy.
           save(BLUETOOTH_OPEN_DOOR_CONFIG,set.toString());
           BKBApplication.showToast("本地保存成功");

            SendCallRequest request = new SendCallRequest();
            request.setBltAddress(et_openDoor.getText().toString());
            // The digit check above means valueOf only sees digits here.
            request.setPoint(Integer.valueOf(et_open_door_time.getText().toString()));
            // HttpCallback gets this activity as its listener, so the base class's progress dialog
            // and failure toast apply; super.onSucceed passes the result on to it.
            EasyHttp.post(this).api(request).body(new JsonBody(new Gson().toJson(request))).request(new HttpCallback<BaseResponse<String>>(this) {
                @Override
                public void onSucceed(BaseResponse<String> result) {
                    super.onSucceed(result);
                    BKBApplication.showToast(result.getErrmsg());
                    Log.i(TAG,result.getErrmsg());
                }
                });

        }else if (v.getId() == R.id.btn_opendoor_pwd){
            BKBApplication.showToast("设置密码。");

            PendingVipDialog pendingVipDialog = new PendingVipDialog(this,"密码","","修改密码");
            pendingVipDialog.setOnItemClickListener(number -> {
                // An input of "remove" or an empty input is ignored, and any value with a decimal
                // point, such as "12.5", is refused with a toast.
                if ("remove".equals(number) || number.isEmpty()) return;
                if (number.indexOf(".")==-1){
                    BlueOpenDoorSet set = new BlueOpenDoorSet();
                    String data = get(BLUETOOTH_OPEN_DOOR_CONFIG);
                    set.toObject(data);
                    BKBApplication.showToast("开始设置密码。"+number);
                    Log.i(TAG,"======设置门禁密码："+number);

                    try {
                        // A missing adapter or an invalid stored address makes these lines throw;
                        // the catch below shows a toast with the address.
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        Log.i(TAG,"=====连接地址"+set.getAddress());
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(set.getAddress());
                        // The password is saved before connectGatt, so it stays stored whether or
                        // not the device is reached.
                        set.setPasswd(number);
                        this.save(BLUETOOTH_OPEN_DOOR_CONFIG,set.toString());
                        // The command is "A006" plus the typed password, so 1234 gives "A0061234".
                        device.connectGatt(this,false,new GattCallback(null,"A006"+number));

                    } catch (Exception e) {
                        BKBApplication.showToast("密码设置失败。"+e.getMessage()+",地址："+set.getAddress());
                        Log.e(TAG,"======连接失败"+e.getMessage());
                    }
                }else{
                    BKBApplication.showToast("密码格式错误，不能含有小数点。");
                }

            });
            pendingVipDialog.show();
        }else if (v.getId() == R.id.btn_opendoor){
            BlueOpenDoorSet set = new BlueOpenDoorSet();
            String data = get(BLUETOOTH_OPEN_DOOR_CONFIG);
            set.toObject(data);
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Log.i(TAG,"=====连接地址"+set.getAddress());
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(set.getAddress());
                // The command is "A707", then the stored password, then the open time: password
                // "1234" and time "5" give "A70712345".
                String command = "A707"+set.getPasswd()+set.getTime();
                Log.i(TAG,"=====指令"+command);
                device.connectGatt(this,false,new GattCallback(new SuperAutoHumenInterface(){

                    @Override
                    public void operateSuccess(Integer type, String message) {
                        // Only type 1 is logged as a successful open; errors are ignored.
                        if(type == 1){
                            LogUtils.i("====成功开门。。。");
                        }
                    }

                    @Override
                    public void operateError(Integer type, String message) {
                    }


                },command));
            } catch (Exception e) {
                BKBApplication.showToast("操作失败。"+e.getMessage()+",地址："+set.getAddress());
                Log.e(TAG,"======连接失败"+e.getMessage());
            }
        }
    }

    private void initListener() {
        ListView unbondDevices = (ListView) findViewById(R.id.unbondDevices);
        ListView bondDevices = (ListView) findViewById(R.id.bondDevices);
        Button switchBT = (Button) findViewById(R.id.openBluetooth_tb);
        Button searchDevices = (Button) findViewById(R.id.searchDevices);
        // BluetoothAction gets the lists, both buttons and this activity; the search button is
        // passed again through setSearchDevices before initView.
        bluetoothAction = new BluetoothAction(context, unbondDevices, bondDevices, switchBT, searchDevices, this);
        bluetoothAction.setSearchDevices(searchDevices);
        bluetoothAction.initView();
        // The same BluetoothAction handles clicks on both buttons.
        switchBT.setOnClickListener(bluetoothAction);
        searchDevices.setOnClickListener(bluetoothAction);
    }

    /**
     * 注销广播接收者。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bluetoothAction is assigned only in initListener, hence the null check.
        if (bluetoothAction != null) {
            bluetoothAction.unRegisterBluetoothService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code shows the authorization message whatever the result; here only
        // the first permission is checked, and it must be coarse location. An interrupted request
        // hands empty arrays and searches nothing.
        if (requestCode == BKBApplication.QEQUEST_CODE_OF_BLUETOOTH) {
            if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The search starts only after the permission comes back granted.
                bluetoothAction.searchDevices();
            }
        } else {
            showMsg("请先授权才能使用蓝牙功能。");
        }
    }
}
