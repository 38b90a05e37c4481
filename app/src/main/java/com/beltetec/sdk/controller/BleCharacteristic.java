/*
 * Wraps one GATT characteristic together with the connection it came from, so reads, writes and
 * notification changes go through that connection. Integer values are read at offset zero, and a
 * local flag skips a request for a notification state that is already set.
 */
package com.beltetec.sdk.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.UUID;

public class BleCharacteristic {
    public static final int FORMAT_UINT8 = 0x11;
    public static final int FORMAT_UINT16 = 0x12;
    public static final int FORMAT_UINT32 = 0x14;

    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private boolean mEnableNotify = false;
    final String Tag = "OreoBleCharacteristic";
    public BleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mCharacteristic = characteristic;
    }

    public String getUuid() {
        UUID uuid = mCharacteristic.getUuid();
        return uuid.toString();
    }

    public byte[] getValue() {
        return mCharacteristic.getValue();
    }

    public int getIntValue(int format) {
        int type = format;
        return mCharacteristic.getIntValue(type, 0);
    }

    public int getIntValue() {
        int type;
        int rule = mCharacteristic.getProperties();
        // Only bit 0x01 of the property mask picks the width. For example, properties 0x13 are
        // read as UINT16 and 0x12 as UINT8.
        if ((rule & 0x01) != 0) {
            type = FORMAT_UINT16;
        } else {
            type = FORMAT_UINT8;
        }
        return mCharacteristic.getIntValue(type, 0);
    }

    public boolean readValue() {
        return mGatt.readCharacteristic(mCharacteristic);
    }

    /**
     * The value is stored on the characteristic first because writeCharacteristic sends whatever
     * it currently holds. A true result only means the write was queued.
     */
    public boolean setValue(byte[] value) {
        mCharacteristic.setValue(value);
        return mGatt.writeCharacteristic(mCharacteristic);
    }

    public boolean enableNotification(UUID uuid , boolean enable) {
        // The flag starts false, so a request to disable before any enable returns true without
        // touching the link.
        if (mEnableNotify == enable) {
            return true;
        }
        Log.d(Tag,"setCharacteristicNotification    " + enable);
        if (!mGatt.setCharacteristicNotification(mCharacteristic, enable)) {
            Log.e(Tag, "setCharacteristicNotification failed.");
            return false;
        }

        BluetoothGattDescriptor clientConfig = mCharacteristic.getDescriptor(uuid);
        if (clientConfig == null) {
            Log.e(Tag,"getDescriptor failed.");
            return false;
        }

        clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(clientConfig)) {
            return false;
        }
        // The flag changes only after the descriptor write is queued. After a failed step it keeps
        // its old value, so a retry runs every step again.
        mEnableNotify = enable;
        return true;
    }


}
