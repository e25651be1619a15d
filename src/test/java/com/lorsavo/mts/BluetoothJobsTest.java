/*
 * Exercises the Bluetooth settings screen against a Robolectric Bluetooth adapter whose only
 * bonded device, at ADDRESS, serves both as receipt printer and as door. The tests walk the screen
 * as a user does: they handle the permission requests, pick the paired device, save the door
 * configuration and set a password through the number pad, then open the door. doorReceives stands
 * in for the door on the app's latest GATT connection. It reports the services, sends the command
 * request and returns the bytes the app wrote back. Saved settings are read through
 * BKBApplication.get.
 */
package com.lorsavo.mts;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.widget.EditText;
import android.widget.ListView;

import com.chanlaituan.mall.R;
import com.lorsavo.Till;
import com.lorsavo.applcation.BKBApplication;
import com.lorsavo.util.BytesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import shopserver.ShopServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33 Bluetooth settings (BluetoothActivity) with a paired receipt printer that is also the door. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    private static final String ADDRESS = "A4:C1:38:00:20:02";
    private ShopServer server;
    private BluetoothDevice door;
    private BluetoothActivity screen;

    @Before
    public void setUp() throws IOException {
        // The server runs for Till.signIn, which the activity needs before it is built.
        server = ShopServer.start("127.0.0.1", 0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must report itself enabled, or the screen would not list bonded devices.
        shadowOf(adapter).setEnabled(true);
        door = adapter.getRemoteDevice(ADDRESS);
        shadowOf(door).setName("门禁打印机");
        // Making the door the only bonded device is what lets bluetoothSettings expect exactly one
        // row and click position 0.
        shadowOf(adapter).setBondedDevices(Collections.singleton(door));
        Till.signIn(server);
        // setup() runs the activity through create, start and resume, so the permission request
        // made at startup already exists when a test begins.
        screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J33: location asked for (slip 9), printer paired, door saved and bound, password set, door opened. */
    @Test
    public void bluetoothSettings() {
        // The screen requests fine location as it opens, and this is the first request recorded.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        screen.findViewById(R.id.searchDevices).performClick(); // asks for coarse location; the request is cancelled
        // Empty permission and result arrays stand for a cancelled dialog. The screen must carry
        // on to list paired devices without a grant.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        ListView paired = screen.findViewById(R.id.bondDevices);
        assertEquals(1, paired.getAdapter().getCount());
        // Clicking the single paired row stores its address under the "blueDevice" key.
        paired.performItemClick(null, 0, 0);
        assertEquals(ADDRESS, BKBApplication.get("blueDevice"));

        // No address is typed here. The toast below shows the bound door address came from the
        // printer chosen above.
        screen.findViewById(R.id.btn_blue_door_address).performClick();
        ((EditText) screen.findViewById(R.id.et_open_door_time)).setText("10");
        screen.findViewById(R.id.btn_save_config).performClick();
        Till.waitFor(() -> Till.toast().startsWith("门禁已绑定：" + ADDRESS));

        screen.findViewById(R.id.btn_opendoor_pwd).performClick();
        // The pad's OK key submits the password, which the app sends to the door over a new GATT
        // connection.
        Till.pad("1234", "OK");
        // The exact hex written after the door's request is compared, first for setting the
        // password and then for opening.
        assertEquals("A0061234", doorReceives());
        screen.findViewById(R.id.btn_opendoor).performClick();
        assertEquals("A707123410", doorReceives());
        // The password is also kept in the saved door config JSON, which config() reads back.
        assertTrue(config().contains("\"passwd\":\"1234\""));
    }

    /** An open time that is no number is refused; slip 12: the pad's close key sets no password; slip 15: a dropped door connection while setting one is no crash. */
    @Test
    public void doorPasswordPad() {
        ((EditText) screen.findViewById(R.id.et_open_door_swith)).setText(ADDRESS);
        ((EditText) screen.findViewById(R.id.et_open_door_time)).setText("");
        // An empty open time is refused with a toast, so the door is not bound yet.
        screen.findViewById(R.id.btn_save_config).performClick();
        Till.waitFor(() -> "开门时间须为整数".equals(Till.toast()));
        ((EditText) screen.findViewById(R.id.et_open_door_time)).setText("5");
        screen.findViewById(R.id.btn_save_config).performClick();
        screen.findViewById(R.id.btn_opendoor_pwd).performClick();
        // Closing the pad with nothing typed must not start any GATT connection, as the next
        // assertion shows.
        Till.pad("", "Close");
        assertEquals(0, shadowOf(door).getBluetoothGatts().size());

        screen.findViewById(R.id.btn_opendoor_pwd).performClick();
        Till.pad("88", "OK");
        // The connection opened for password 88 drops with GATT_FAILURE. The test only needs the
        // app to survive this and still keep the password.
        shadowOf(door).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(config().contains("\"passwd\":\"88\""));
    }

    private String config() {
        // The door config is stored under the activity's public key constant as a JSON string.
        return BKBApplication.get(BluetoothActivity.BLUETOOTH_OPEN_DOOR_CONFIG);
    }

    /** Plays the door on the app's latest connection: it connects, asks for the command (A90D) and gets it (hex). */
    private String doorReceives() {
        // Only the latest connection is used, since each password or open action opens its own.
        List<BluetoothGatt> gatts = shadowOf(door).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(uuid("FFB0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("FFB1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("FFB2"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 2902 is the standard Client Characteristic Configuration descriptor, which the app needs
        // on the notify characteristic to enable notifications.
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        // The service must be discoverable before the connection is reported, so the app finds the
        // write and notify characteristics once it discovers services.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(door).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // These two bytes are the door's request for the command. The app answers by writing to
        // the FFB1 characteristic.
        notify.setValue(new byte[]{(byte) 0xA9, 0x0D});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // The bytes are returned as hex so the tests can compare them as a string.
        return BytesUtil.getHexStringFromBytes(shadowOf(gatt).getLatestWrittenBytes());
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit id onto the Bluetooth base UUID, the standard form for short assigned
        // numbers such as 2902.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805F9B34FB");
    }
}
