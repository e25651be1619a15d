/*
 * Drives a Bluetooth settings screen with two ListViews: an unpaired list filled from discovery
 * broadcasts and a paired list read from the adapter. initView must run first, because it
 * registers the receiver and creates the ArrayAdapters that showDevices writes into;
 * unRegisterBluetoothService undoes the registration. Each list has a BluetoothDevice list whose
 * order matches its adapter's labels, so a tapped position maps straight to its device. onClick
 * toggles the radio or starts a search once location permission is held.
 */
package com.lorsavo.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorsavo.applcation.BKBApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth screen's logic: switches Bluetooth, searches for devices, pairs an unpaired one
 * and saves a paired one as the printer ("blueDevice" in prefs "userInfo").
 */
@SuppressLint("MissingPermission")
public class BluetoothAction implements View.OnClickListener {
    private final Context context;
    private final Activity activity;
    private final ListView unbondView;
    private final ListView bondView;
    private final Button switchBT;
    private Button searchDevices;
    /**
     * null on a device without Bluetooth; onClick checks for this before anything else.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final List<BluetoothDevice> unbondList = new ArrayList<>();
    private final List<BluetoothDevice> bondList = new ArrayList<>();
    private ArrayAdapter<String> unbondAdapter;
    private ArrayAdapter<String> bondAdapter;
    /**
     * Guards unregisterReceiver, which throws for a receiver that is not registered, so teardown
     * works before initView and when called twice.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices that are not yet bonded and not already listed are added;
                // BluetoothDevice equality compares hardware addresses.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED
                        && !unbondList.contains(device)) {
                    unbondList.add(device);
                    showDevices();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Once bonded, a device leaves the unpaired list, and loadBonded re-reads the
                // paired set so that it shows up there instead.
                if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    unbondList.remove(device);
                }
                loadBonded();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Restores the button label that searchDevices changed when discovery started.
                searchDevices.setText("搜索设备");
                updateSwitch();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Turning the radio off also empties the paired list, since loadBonded only reads
                // bonded devices while the adapter is enabled.
                updateSwitch();
                loadBonded();
            }
        }
    };

    public BluetoothAction(Context context, ListView unbondDevices, ListView bondDevices, Button switchBT,
                           Button searchDevices, Activity activity) {
        this.context = context;
        this.unbondView = unbondDevices;
        this.bondView = bondDevices;
        this.switchBT = switchBT;
        this.searchDevices = searchDevices;
        this.activity = activity;
    }

    /**
     * onClick matches buttons by identity, so clicks from a replaced button no longer start a
     * search.
     */
    public void setSearchDevices(Button searchDevices) {
        this.searchDevices = searchDevices;
    }

    public void initView() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        registered = true;

        unbondAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        bondAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        unbondView.setAdapter(unbondAdapter);
        bondView.setAdapter(bondAdapter);
        unbondView.setOnItemClickListener((parent, view, position, id) -> {
            // Positions line up with unbondList because showDevices adds labels in list order.
            BluetoothDevice device = unbondList.get(position);
            toast("正在配对：" + label(device));
            // Pairing runs asynchronously; its outcome arrives as ACTION_BOND_STATE_CHANGED in the
            // receiver.
            device.createBond();
        });
        bondView.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = bondList.get(position);
            // Written with apply under "blueDevice" in "userInfo", the same preferences that
            // BKBApplication.get reads.
            context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                    .putString("blueDevice", device.getAddress()).apply();
            toast("已选择打印机：" + label(device));
        });
        updateSwitch();
        loadBonded();
    }

    /** Starts a new search; found devices fill the unpaired list. */
    public void searchDevices() {
        // Clears the old results first. A discovery already running is cancelled and started
        // again.
        unbondList.clear();
        showDevices();
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        searchDevices.setText("正在搜索...");
    }

    public void unRegisterBluetoothService() {
        // Checks for null here because this can run on a device without Bluetooth.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (bluetoothAdapter == null) {
            toast("本机没有蓝牙");
        } else if (v == switchBT) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            } else {
                // enable and disable return before the radio changes state, so updateSwitch may
                // still show the old state until ACTION_STATE_CHANGED refreshes it.
                bluetoothAdapter.enable();
            }
            updateSwitch();
        } else if (v == searchDevices) {
            if (!bluetoothAdapter.isEnabled()) {
                toast("请先打开蓝牙");
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // BluetoothActivity.onRequestPermissionsResult searches once it is granted.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        BKBApplication.QEQUEST_CODE_OF_BLUETOOTH);
            } else {
                searchDevices();
            }
        }
    }

    private void updateSwitch() {
        boolean on = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        switchBT.setText(on ? "关闭蓝牙" : "打开蓝牙");
        // Searching is only possible while the radio is on.
        searchDevices.setEnabled(on);
    }

    private void loadBonded() {
        bondList.clear();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bondList.addAll(bluetoothAdapter.getBondedDevices());
        }
        showDevices();
    }

    private void showDevices() {
        // Both adapters are rebuilt in full from the device lists on every change, keeping
        // positions aligned.
        unbondAdapter.clear();
        for (BluetoothDevice device : unbondList) {
            unbondAdapter.add(label(device));
        }
        bondAdapter.clear();
        for (BluetoothDevice device : bondList) {
            bondAdapter.add(label(device));
        }
    }

    private static String label(BluetoothDevice device) {
        String name = device.getName();
        // Gives the name and address on two lines, or just the address when the device has no
        // name.
        return (name == null ? "" : name + "\n") + device.getAddress();
    }

    private void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
