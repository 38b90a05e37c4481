/*
 * Finds a bonded peripheral by its name, opens a GATT connection to it and exposes the
 * characteristics that pass the service and characteristic filters. FindOreo starts the
 * connection. The callback then reports the connection, reads RSSI and discovers services. It
 * wraps each matching characteristic in a BleCharacteristic stored by UUID and forwards reads and
 * notifications to the registered listeners. Filters must be added before services are discovered,
 * since discovery is the only place they are applied. stop closes the connection and clears the
 * filters and the map, so filters must be added again before the next connection.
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
import java.util.Set;
import java.util.UUID;

public class BleDevice {
    private static final String TAG = "OreoBleDevice";
    /**
     * A bonded device is accepted by FindOreo when its name equals either of these two constants.
     */
    private static final String NREAL_BLE_CONTROLLER = "Oreo Controller";
    private static final String NREAL_BLE_JOY_NEW= "NrealLight-Con";
    /**
     * Service UUIDs whose characteristics are considered during discovery.
     */
    private List<UUID> mServiceFilters = new ArrayList<>();
    /**
     * A characteristic is wrapped only if its UUID is listed here and it belongs to a service
     * listed in mServiceFilters.
     */
    private List<UUID> mCharacteristicFilters = new ArrayList<>();

    /**
     * Filled in onServicesDiscovered and looked up by UUID when reads and notifications arrive; a
     * UUID with no entry hands null to the listeners.
     */
    private Map<UUID, BleCharacteristic> mAllCharacteristics = new HashMap<>();

    private BluetoothAdapter mBluetoothAdapter;

    private boolean mScanning = false;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;


    Handler mHandler;
    Context mContext;

    /**
     * The linear scan keeps the list free of duplicates; a repeated service UUID would make
     * discovery match the same service twice and announce its characteristics twice.
     */
    public void addServiceFilter(UUID uuid) {
        for (UUID temp : mServiceFilters) {
            if (temp.equals(uuid)) {
                return;
            }
        }
        mServiceFilters.add(uuid);
    }

    /**
     * Same duplicate check as addServiceFilter; a repeated UUID would report the same
     * characteristic to listeners twice.
     */
    public void addCharacteristicFilter(UUID uuid) {
        for (UUID temp : mCharacteristicFilters) {
            if (temp.equals(uuid)) {
                return;
            }

        }
        mCharacteristicFilters.add(uuid);
    }

    public BleDevice(Context context) {
        mContext = context;
        // getAdapter returns null on hardware without Bluetooth, which isEnabled checks for.
        mBluetoothAdapter = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }



    // 获取数据用Listener
    public interface Listener {
        void onConnected(String name);
        void onDisconnected(String name);
        void onCharacteristicDiscovery(BleCharacteristic characteristic); // 发现特征
        void onDataRead(BleCharacteristic characteristic); // 特征读
        void onDataChange(BleCharacteristic characteristic); // 收到特征通知
        void onRssiRead(int rssi);
    }

    /**
     * Listeners are called on the thread of the handler passed to FindOreo, since the GATT
     * callbacks run there.
     */
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Package-private, so only classes in this package can register.
     */
    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // 检测蓝牙是否启动
    public boolean isEnabled() {

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
        {
            return false;
        }
        return true;
    }


    // 查找Oreo设备
    public boolean FindOreo(final Handler handler) {

        Log.d(TAG, "begin to find oreo device in Adapter");

        try {
            mHandler = handler;


            mBluetoothAdapter = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            Set<BluetoothDevice> ds = mBluetoothAdapter.getBondedDevices();
            // If several bonded devices match, the last one in the set is kept; a device found by
            // an earlier call also stays, since the field is not reset here.
            for (BluetoothDevice device : ds) {
                if (NREAL_BLE_CONTROLLER.equals(device.getName()) || NREAL_BLE_JOY_NEW.equals(device.getName()) ) {
                    mBluetoothDevice = device;
                }

            }

            if (mBluetoothDevice == null) {
                Log.e(TAG, "can not find Bonded Device");
                return false;
            }

            // autoConnect false asks for a direct connection, and callbacks go to mGattCallback on
            // mHandler's thread; returning true only means the request was made, and the
            // connection is reported later through onConnected.
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK, mHandler);


        }
        catch (Exception e) {
            // Any exception is logged and reported as false, so callers see one failure path.
            Log.e(TAG, "Oreo Exception:" + e.getMessage());
            return false;
        }


        return true;
    }


    /**
     * disconnect then close releases the client; clearing the field lets onConnectionStateChange
     * adopt the gatt passed to a later callback.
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

    public int getConnectionState() {
        // Asks the system instead of tracking state here, so it needs mBluetoothDevice to have
        // been set by FindOreo.
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE))
                .getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
    }

    // Gatt回调
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.d(TAG, "onConnectionStateChange    status=" + status + "    newState=" + newState);

            // Adopts the callback's gatt only when the field is still null, keeping the one
            // returned by connectGatt otherwise.
            if (mBluetoothGatt == null)
            {
                mBluetoothGatt = gatt;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) // 连接上
            {
                // Listeners hear of the connection before discovery starts, so onConnected comes
                // before any onCharacteristicDiscovery for this connection.
                for (Listener listener : listeners) {
                    listener.onConnected(mBluetoothDevice.getName());
                }

                // The RSSI result reaches the listeners through onReadRemoteRssi.
                gatt.readRemoteRssi();
                // Discovery leads to onServicesDiscovered, which builds the characteristic map.
                gatt.discoverServices(); // 发现服务


            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) // 断开
            {
                gatt.disconnect();
                // The client is closed on disconnect, so reconnecting takes a new FindOreo call.
                gatt.close();

                for (Listener listener : listeners) {
                    listener.onDisconnected(mBluetoothDevice.getName());
                }
            }
        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "onServicesDiscovered    status=" + status);

            // Cleared before the address check, so a discovery result from any other device also
            // empties the map.
            mAllCharacteristics.clear();

            // Results for a device other than the one chosen by FindOreo are ignored.
            if (mBluetoothDevice.getAddress().equals(gatt.getDevice().getAddress()) == false)
            {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> mOreoServices = gatt.getServices();

                // Example: with filters S and C, characteristic C under service S is wrapped and
                // announced; C under another service, or D under S, is skipped.
                for (BluetoothGattService service : mOreoServices) {
                    for (UUID uuid : mServiceFilters) {
                        if (uuid.equals(service.getUuid()))
                        {
                            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                for (UUID temp : mCharacteristicFilters) {
                                    if (temp.equals(characteristic.getUuid()))
                                    {

                                        // Keyed by characteristic UUID, so the same UUID under two
                                        // filtered services keeps only the later wrapper, though
                                        // listeners hear of both.
                                        mAllCharacteristics.put(temp, new BleCharacteristic(mBluetoothGatt, characteristic));

                                        for (Listener listener : listeners) {
                                            listener.onCharacteristicDiscovery(mAllCharacteristics.get(temp));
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
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);


            for (Listener listener : listeners) {
                // Listeners are called whatever the status value is.
                listener.onDataRead(mAllCharacteristics.get(characteristic.getUuid()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Write results are not forwarded to listeners.
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);


            for (Listener listener : listeners) {
                // Notifications arrive only after enableNotification has succeeded for that
                // characteristic.
                listener.onDataChange(mAllCharacteristics.get(characteristic.getUuid()));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            Log.d(TAG, "oreo rssi " + rssi + "status " + status);
            for (Listener listener : listeners) {
                // Listeners get only the RSSI value, not the status.
                listener.onRssiRead(rssi);
            }
        }

    };

    public int getBatteryLevel() {
        return 0;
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



    public boolean enableNotification(UUID characteristic_uuid, UUID descriptor_uuid, boolean enabled)
    {
        // Uses the wrapper stored at discovery, so this must follow onCharacteristicDiscovery for
        // that UUID.
        return mAllCharacteristics.get(characteristic_uuid).enableNotification(descriptor_uuid, enabled);


    }



}
