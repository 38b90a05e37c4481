package com.beltetec.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

/**
 * HOST STAND-IN: a BLE controller bonded to the phone, with its 3DoF, battery and device-info
 * services, and the part of the BLE stack that connects it when the app asks.
 */
public class BleController {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private final BluetoothDevice mDevice;
    private final BluetoothGattCharacteristic m3Dof;
    private final BluetoothGattCharacteristic mBattery;
    private final BluetoothGattService[] mServices;
    private BluetoothGatt mGatt;

    public BleController(String name, int batteryLevel) {
        // Every controller built here gets this same address, where real Bluetooth devices each
        // have their own.
        mDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(mDevice).setName(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(mDevice));

        BluetoothGattService joy = service("0000fe55" + BASE);
        m3Dof = characteristic(joy, UUID.fromString("00000001-1000-1000-8000-00805f9b34fb"), null);
        characteristic(joy, uuid("00000002"), null);
        characteristic(joy, uuid("00003a01"), new byte[]{1});
        BluetoothGattService battery = service("0000180f" + BASE);
        mBattery = characteristic(battery, uuid("00002a19"), new byte[]{(byte) batteryLevel});
        BluetoothGattService info = service("0000180a" + BASE);
        characteristic(info, uuid("00002a28"), "OREO-1.2".getBytes());
        characteristic(info, uuid("00002a26"), "T3".getBytes());
        mServices = new BluetoothGattService[]{joy, battery, info};
    }

    /** Waits for the app's connectGatt, then offers the services and reports the connection. */
    public void connectWhenAsked(Duration max) {
        if (!Glasses.runUntil(() -> !shadowOf(mDevice).getBluetoothGatts().isEmpty(), max)) {
            throw new IllegalStateException("the app never connected");
        }
        mGatt = shadowOf(mDevice).getBluetoothGatts().get(0);
        for (BluetoothGattService service : mServices) {
            shadowOf(mGatt).addDiscoverableService(service);
        }
        shadowOf(mGatt).allowCharacteristicNotification(m3Dof);
        shadowOf(mGatt).allowCharacteristicNotification(mBattery);
        shadowOf(mDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** A 3DoF sample the controller sends as a notification. */
    public void notify3Dof(byte[] sample) {
        m3Dof.setValue(sample);
        // The callback runs on the caller's thread; on Android, GATT callbacks arrive on a binder
        // thread or on the handler passed to connectGatt.
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, m3Dof);
    }

    public void disconnect() {
        shadowOf(mDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString(shortId + BASE);
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(uuid("00002902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }
}
