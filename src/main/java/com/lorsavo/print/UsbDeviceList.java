package com.lorsavo.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.chanlaituan.mall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached USB devices; a tap returns RESULT_OK with the device name as "usb_name".
 */
public class UsbDeviceList extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_device_list);
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        List<String> names = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            names.add(device.getDeviceName());
            labels.add(device.getProductName() + "\n" + device.getDeviceName());
        }
        ListView listView = findViewById(R.id.lv_usb_devices);
        listView.setEmptyView(findViewById(R.id.tv_usb_empty));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("usb_name", names.get(position)));
            finish();
        });
    }
}
