/*
 * Wraps one GATT characteristic together with the connection it came from, so reads, writes and
 * notification changes can be issued on it directly. Reads and writes only queue a request on the
 * connection. Results come back through the connection's callback, after which getValue and
 * getIntValue see the cached value. Notification state is kept in one flag, so repeating a request
 * for the current state sends nothing.
 */
package com.beltetec.sdk.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.UUID;

public class BleCharacteristic {


    final String Tag = "OreoBleCharacteristic";

    private BluetoothGatt mGatt;
    /**
     * Supplies both the value cache that getValue reads and the target that readValue and setValue
     * pass to the connection.
     */
    private BluetoothGattCharacteristic mCharacteristic;

    /**
     * Platform format codes exposed here, so callers can pick a width for getIntValue(int) without
     * importing the platform class.
     */
    public static final int FORMAT_UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;
    public static final int FORMAT_UINT16 = BluetoothGattCharacteristic.FORMAT_UINT16;
    public static final int FORMAT_UINT32 = BluetoothGattCharacteristic.FORMAT_UINT32;


    /**
     * Last notification state the connection accepted; it starts false, so a first request to
     * disable is answered true without any traffic.
     */
    private boolean mEnableNotify = false;

    public BleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mCharacteristic = characteristic;
    }

    // 获得特征的uuid
    public String getUuid() {
        return mCharacteristic.getUuid().toString();
    }


    public byte[] getValue() {
        return mCharacteristic.getValue();
    }

    public int getIntValue(int formatType) {
        // Decodes from offset 0 of the cached value, so the result reflects the last read or
        // notification, not a fresh read.
        return mCharacteristic.getIntValue(formatType, 0);
    }


    public int getIntValue() {
        // Example: with cached bytes 0x34, 0x12, a characteristic with the broadcast property
        // yields 0x1234 (4660), read little-endian; without it only 0x34 (52).
        int format;
        // 带广播属性时按16位读取，否则按8位读取
        int flag = mCharacteristic.getProperties();
        if ((flag & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            format = FORMAT_UINT16;
        }
        else {
            format = FORMAT_UINT8;
        }
        return mCharacteristic.getIntValue(format, 0);
    }

    public boolean readValue() {
        // Returns whether the read was queued; the value arrives later through
        // onCharacteristicRead in BleDevice, which passes this wrapper to onDataRead.
        return mGatt.readCharacteristic(mCharacteristic);
    }

    public boolean setValue(byte[] arr) {
        // The bytes are stored before the write because writeCharacteristic sends the
        // characteristic's current cached value.
        mCharacteristic.setValue(arr);
        return mGatt.writeCharacteristic(mCharacteristic);
    }



    public boolean enableNotification( UUID descriptor_uuid, boolean enabled) {

        boolean bRet = false;

        // The cached flag means a repeated request sends nothing. It changes only after the
        // descriptor write is accepted, so a failed attempt leaves it as it was and the next call
        // tries again.
        if (mEnableNotify == enabled) {
            bRet = true;
        }
        else {

            Log.d(Tag, "setCharacteristicNotification    " + enabled);
            // Local routing of notifications is switched first; the descriptor write below is what
            // asks the peripheral to send them.
            boolean b = mGatt.setCharacteristicNotification(mCharacteristic, enabled);
            if (b == false) {
                Log.e(Tag, "setCharacteristicNotification failed.");
            }
            else {
                BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(descriptor_uuid);

                if (descriptor == null) {
                    Log.e(Tag, "getDescriptor failed.");
                }
                else {

                    // Only notification values are written, never indication values.
                    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                    // A true result means only that the write was queued, not that the peripheral
                    // acknowledged it.
                    if (mGatt.writeDescriptor(descriptor)) {
                        mEnableNotify = enabled;
                        bRet = true;
                    }
                }
            }
        }


        return bRet;
    }
}
