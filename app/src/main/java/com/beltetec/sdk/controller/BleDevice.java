/*
 * Picks a bonded controller by name, opens a GATT connection to it, and on connect requests the
 * RSSI and service discovery. A discovered characteristic is kept in a map only when its service
 * UUID and its own UUID both appear in the filter lists, and each kept one is reported to
 * listeners. Later reads and notifications are looked up in that map by UUID and passed on, so
 * filters must be added before services are discovered. stop() closes the connection and clears
 * the filters and the map.
 */
package com.beltetec.sdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleDevice {
    private final static String TAG = "OreoBleDevice";
    private static final String NREAL_BLE_CONTROLLER = "Oreo Controller";
    private static final String NREAL_BLE_JOY_NEW = "NrealLight-Con";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    Handler mHandler;

    Context mContext;
    private List<UUID> mServiceFilters = new ArrayList<UUID>();
    private List<UUID> mCharacteristicFilters = new ArrayList<UUID>();
    /**
     * Keyed by characteristic UUID. It is cleared at the start of every service discovery, so
     * entries from an earlier connection are dropped.
     */
    private Map<UUID, BleCharacteristic> mAllCharacteristics = new HashMap<UUID, BleCharacteristic>();
    private BluetoothGatt mBluetoothGatt;

    private boolean mScanning = false;

    public BleDevice(Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(mContext.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * A UUID already in the list is ignored, so each appears once. The list is read only during
     * service discovery.
     */
    public void addServiceFilter(UUID uuid) {
        boolean exist = false;
        for (UUID u : mServiceFilters) {
            if (u.equals(uuid)) {
                exist = true;
                return;
            }
        }

        if (!exist) {
            mServiceFilters.add(uuid);
        }
    }

    /**
     * Uses the same duplicate rule as the service filter list.
     */
    public void addCharacteristicFilter(UUID uuid) {
        boolean exist = false;
        for (UUID u : mCharacteristicFilters) {
            if (u.equals(uuid)) {
                exist = true;
                return;
            }
        }

        if (!exist) {
            mCharacteristicFilters.add(uuid);
        }
    }

    public interface Listener {
        public abstract void onConnected(String deviceName);

        public abstract void onDisconnected(String deviceName);

        public abstract void onRssiRead(int rssi);

        void onDataRead(BleCharacteristic characteristic);

        void onDataChange(BleCharacteristic characteristic);

        void onCharacteristicDiscovery(BleCharacteristic characteristic);
    }

    /**
     * Listeners are called in the order they were added, from the GATT callback. That callback
     * runs on the Handler passed to FindOreo when that Handler is non-null.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isEnabled() {
        if (mBluetoothAdapter == null ||mBluetoothAdapter.isEnabled() == false)
            return false;
        return true;
    }

    /**
     * Looks only at bonded devices and does no scan. When several match, the last one the bonded
     * set yields wins. Returns false if none matches or any step throws. Returns true once
     * connectGatt has been called, which does not mean the device is connected.
     */
    public boolean FindOreo(Handler mHandler)
    {
        Log.d(TAG,"begin to find oreo device in Adapter");
        try
        {
            this.mHandler = mHandler;
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(mContext.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
            {
                if (NREAL_BLE_CONTROLLER.equals(device.getName()) || NREAL_BLE_JOY_NEW.equals(device.getName()))
                {
                    mBluetoothDevice = device;
                }
            }

            if (mBluetoothDevice == null)
            {
                Log.e(TAG,"can not find Bonded Device");
                return false;
            }

            // connectType goes into the phy argument of connectGatt, where 0x01 is the LE 1M PHY
            // mask. The transport argument is 0 (auto), and autoConnect false asks for a direct
            // connection attempt.
            int connectType = 0x01;
            boolean auto_connect = false;
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, auto_connect, mGattCallback, 0, connectType, mHandler);
        }
        catch (Exception ex)
        {
            Log.e(TAG,"Oreo Exception:"+ex.getMessage());
            return false;
        }
        return true;
    }


    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG,"onConnectionStateChange    status=" + status + "    newState=" + newState);

            // Keeps the callback's handle when none is stored, for example after disconnectGatt
            // has set the field to null.
            if (mBluetoothGatt == null)
                mBluetoothGatt = gatt;

            // Listeners hear about the connection first. Then the RSSI read and service discovery
            // are requested one after the other, and their results arrive in onReadRemoteRssi and
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                for (Listener listener : listeners) {
                    listener.onConnected(mBluetoothDevice.getName());
                }
                gatt.readRemoteRssi();
                gatt.discoverServices();
            }

            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The dropped client is closed here. mBluetoothGatt still refers to this closed
                // handle until disconnectGatt or a new FindOreo replaces it.
                gatt.disconnect();
                gatt.close();
                for (Listener listener : listeners) {
                    listener.onDisconnected(mBluetoothDevice.getName());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG,"onServicesDiscovered    status=" + status);

            // Clearing before the checks means a discovery for another device address, or a failed
            // discovery, leaves no characteristics in the map.
            mAllCharacteristics.clear();
            if (mBluetoothDevice.getAddress().equals(gatt.getDevice().getAddress())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> services = gatt.getServices();
                    for (BluetoothGattService service : services) {
                        for (UUID uuid : mServiceFilters) {
                            if (uuid.equals(service.getUuid())) {
                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : characteristics) {
                                    for (UUID c_uuid : mCharacteristicFilters) {
                                        if (c_uuid.equals(characteristic.getUuid())) {
                                            // Kept only when both filters match. For example, with
                                            // service S and characteristic C filtered, a C under
                                            // some other service is skipped. A second match with
                                            // the same UUID replaces the map entry, but both
                                            // matches are reported.
                                            mAllCharacteristics.put(c_uuid, new BleCharacteristic(mBluetoothGatt, characteristic));
                                            for (Listener listener : listeners) {
                                                listener.onCharacteristicDiscovery(mAllCharacteristics.get(c_uuid));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            for (Listener listener : listeners) {
                // Listeners receive the map's wrapper, which is null for a characteristic not kept
                // during discovery. The read status is not checked.
                listener.onDataRead(mAllCharacteristics.get(characteristic.getUuid()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write completions reach no listener, so callers only learn whether the write was
            // queued.
            super.onCharacteristicWrite(gatt, characteristic, status);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            for (Listener listener : listeners) {
                listener.onDataChange(mAllCharacteristics.get(characteristic.getUuid()));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is passed to listeners whatever the status is.
            Log.d(TAG,"oreo rssi "+rssi + "status "+ status);
            for (Listener listener : listeners) {
                listener.onRssiRead(rssi);
            }
        }
    };

    /**
     * Does nothing when no connection is held. The chosen device stays set, so the name and
     * address getters still work afterwards.
     */
    public void disconnectGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public void stop() {
        disconnectGatt();
        mServiceFilters.clear();
        mCharacteristicFilters.clear();
        mAllCharacteristics.clear();
    }


    /**
     * Asks the system for the GATT profile state of the chosen device, such as
     * BluetoothProfile.STATE_CONNECTED. FindOreo must have found a device first.
     */
    public int getConnectionState() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE))
                .getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
    }

    public String getDeviceName() {
        return mBluetoothDevice.getName();
    }

    public String getDeviceAddress() {
        return mBluetoothDevice.getAddress();
    }

    public int getDeviceBondState() {
        return mBluetoothDevice.getBondState();
    }

    public boolean suspend() {
        return true;
    }

    public boolean resume() {
        return true;
    }


    public int getBatteryLevel() {
        return 0;
    }

    /**
     * The characteristic UUID must have been kept during discovery. The descriptor UUID is passed
     * through to select the descriptor that is written.
     */
    public boolean enableNotification(UUID characteristic_uuid, UUID descriptor_uuid, boolean enable) {
        return mAllCharacteristics.get(characteristic_uuid).enableNotification(descriptor_uuid, enable);
   }


}
