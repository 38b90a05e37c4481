/*
 * Drives one BLE handheld controller through its lifecycle. open() builds the BLE device with
 * service and characteristic filters, posts a find to a private handler thread, and blocks up to 3
 * s on a semaphore until the find fails or the device's version strings have been read. The
 * BleDevice listener callbacks then chain reads of firmware version, touch version, data format
 * and battery, after which notifications for motion data and battery are enabled. Each motion or
 * battery update is merged into the shared 51-byte sendBuff, whose byte 50 carries the connection
 * state, and motion frames reach the callback as a Bundle. Unexpected disconnects schedule a new
 * find after 4 s, reOpen() keeps retrying open() while the Preference force flag is set, and
 * close() tears the device down on the handler thread and returns to STATUS_INIT.
 */
package com.beltetec.sdk.controller;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Oreo extends Device implements BleDevice.Listener {
    private static final String Tag = "OreoController";

    /**
     * Offsets into sendBuff: motion data is copied from byte 1 and battery bytes from byte 46,
     * while byte 50 is reserved for the connection state written by mergerSendDataWithIndext.
     */
    private static final int INDEXTOFJOY = 1;
    private static final int INDEXTOFBATT = 46;

    /**
     * Periods in milliseconds; BLE_DELAYD is both the wait before a re-find after a disconnect and
     * the wait before each reOpen retry.
     */
    public static final int BLE_NOTIFY_3DOF_DELAYD = 500;
    public static final int BLE_DELAYD = 4000;
    /**
     * Serves two checks: startNotify logs every 10th failed enable attempt, and onDataChange
     * treats the link as connected once more than 10 motion frames arrive while it is not marked
     * connected.
     */
    public static final int BLE_NOTIFY_3DOF_CHECK_COUNT = 10;

    public static final int BLE_NOTIFY_BATTERY = 2000;
    public static final int BLE_NOTIFY_BATTERY_CHECK_COUNT = 4;

    /**
     * Lifecycle values held in mOreoStatus; only INIT lets open() post a find, STOP makes pending
     * notify and startup steps bail out, and close() ends back at INIT.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_INIT = 1;
    public static final int STATUS_FIND = 2;
    public static final int STATUS_CONNECTED = 3;
    public static final int STATUS_START = 4;
    public static final int STATUS_RUNNING = 5;
    public static final int STATUS_STOP = 6;

    /**
     * Characteristics are looked up in mAllCharacteristics by these strings, which are keyed by
     * UUID.toString(), so the strings must stay lowercase to match.
     */
    private final static String JOY_BLE_CHARACTERISTIC_RESET_UUID = "00000002-0000-1000-8000-00805f9b34fb"; ///< reset of joy
    private final static String JOY_BLE_CHARACTERISTIC_3DF_UUID = "00000001-1000-1000-8000-00805f9b34fb"; ///< rx data of joy
    private final static String JOY_BLE_CHARACTERISTIC_BATTERY_UUID = "00002a19-0000-1000-8000-00805f9b34fb"; ///< battery of BLE controller
    private final static String JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID = "00003a01-0000-1000-8000-00805f9b34fb"; ///< 3dof data format of joy

    private final static String JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID = "00002a26-0000-1000-8000-00805f9b34fb"; ///< touch firmware version.
    private final static String JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID = "00002a28-0000-1000-8000-00805f9b34fb"; ///< firmware version.

    private final static String JOY_BLE_SERVER_DEVICE_INFO_UUID = "0000180a-0000-1000-8000-00805f9b34fb"; ///< device info service of BLE controller
    private final static String JOY_BLE_SERVER_BATTERY_UUID = "0000180f-0000-1000-8000-00805f9b34fb"; ///< battery service of BLE controller
    private final static String JOY_BLE_SERVER_3DF_UUID = "0000fe55-0000-1000-8000-00805f9b34fb"; ///< 3dof service of BLE controller
    private final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"; ///< config of BLE controller
    private final static String NREAL_BLE_JOY_NEW = "NrealLight-Con";
    private final static String NREAL_BLE_CONTROLLER = "Oreo Controller";
    private final static String PROP_FILE = "/data/joy_info";

    private Context mContext;
    private BleDevice bleDevice;
    private HandlerThread mOreoThread;
    private Handler mOreoHandler;
    /**
     * Starts with no permits; it is released either by the find runnable on failure or by
     * onDataRead once the touch version is read, and open() waits on it.
     */
    private Semaphore mSemaphore;
    /**
     * Filled by onCharacteristicDiscovery and cleared before every find, so a lookup returns null
     * until the current connection has discovered that characteristic.
     */
    private Map<String, BleCharacteristic> mAllCharacteristics = new HashMap<>();
    private int mOreoStatus = STATUS_NONE;
    /**
     * Counters of failed notification-enable attempts; they are never reset and only decide which
     * attempts log a warning.
     */
    private int mTry3DofCharacteristic = 0;
    private int mTryBatteryCharacteristic = 0;
    private String mControllerVer = null;
    private String mControllerTouchVer = null;
    /**
     * The frame handed to the callback: byte 0 starts at 0, motion data from byte 1, battery from
     * byte 46, connection state in byte 50.
     */
    private byte[] sendBuff = new byte[51];

    /**
     * Battery reads since the last find; 0 marks the first read, which completes startup.
     */
    private int try_battery_times = 0;

    /**
     * Connection state reported in sendBuff[50] as 0, 1 or 2, tracked separately from mOreoStatus.
     */
    private int CONNECTION_STATUS_DISCONNECT = 0;
    private int CONNECTION_STATUS_CONNECTING = 1;
    private int CONNECTION_STATUS_CONNECTED = 2;
    private int connection_status = CONNECTION_STATUS_DISCONNECT;
    private int notify_with_no_connection_count = 0;
    private int time_log = 0;

    /**
     * Blocks the calling thread; onDataRead uses it to space the format, battery and notify steps
     * by 100 ms, and an interruption ends the sleep early.
     */
    void delayMs(int ms_time) {
        try{
            Thread.sleep(ms_time);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Status starts at STATUS_INIT so that the first open() posts a find.
     */
    Oreo(Context context, IControllerEventCallback callback) {
        super(context, callback);

        mContext = context;
        mSemaphore = new Semaphore(0);

        mOreoStatus = STATUS_INIT;
        sendBuff[0] = 0;
    }

    @Override
    int getFunction() {
        return 814;
    }

    /**
     * Set up the BLE device and try to find and connect the Oreo controller.
     * @return is opened or not.
     */
    @Override
    public boolean open() {
        boolean result = true;

        try{
            bleDevice = new BleDevice(mContext);

        }catch (Exception e){
            Log.w(Tag, " Get Bluetooth fail!");
            return reOpen(false);
        }

        // add listener to listen BLE event.
        bleDevice.addListener(this);

        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_3DF_UUID));
        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_BATTERY_UUID));
        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_DEVICE_INFO_UUID));

        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_3DF_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_RESET_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_BATTERY_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID));

        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID));

        // The permission and enabled checks both fail through reOpen(false), so with the force
        // flag set they still schedule a retry.
        if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            Log.w(Tag, " permission.BLUETOOTH DENIED");
            return reOpen(false);
        }

        if (!bleDevice.isEnabled()) {
            Log.w(Tag, "Bluetooth is not enabled.");
            return reOpen(false);
        }

        mControllerVer = "OreoNone";
        mControllerTouchVer = "0";

        // Marked connecting before the find, so frames built from now on carry 1 in byte 50 until
        // onConnected.
        connection_status = CONNECTION_STATUS_CONNECTING;

        // open() and reOpen() both create the handler thread lazily under this lock, so a retry
        // that runs open() on another thread cannot start a second thread.
        synchronized (this) {
            if (mOreoThread == null) {
                mOreoThread = new HandlerThread("OREO THREAD");
                mOreoThread.start();

                // make thread
                mOreoHandler = new Handler(mOreoThread.getLooper());
            }
        }

        // Only the INIT state posts a find; in any other state the wait below depends on a release
        // from a chain already running, or times out.
        if (mOreoStatus == STATUS_INIT) {
            // Permits left by earlier attempts (a reconnect, a find that ended after a timeout)
            // are dropped, so only this find releases the wait below.
            mSemaphore.drainPermits();
            mOreoHandler.post(new Runnable() {
                @Override
                public void run() {
                    // clear before finding again
                    mAllCharacteristics.clear();

                    try_battery_times = 0;

                    // A false return releases the semaphore at once with status still INIT, so
                    // open() returns without waiting the full 3 s.
                    if (!bleDevice.FindOreo(null)) {
                        Log.i(Tag, "can not find bonded oreo");
                        mSemaphore.release();
                    } else {
                        mOreoStatus = STATUS_FIND;
                    }
                }
            });
        }

        // sleep here to wait thread finish...
        try {
            // Acquiring means either the touch version was read (STATUS_START) or the find failed;
            // a timeout after 3 s hands over to reOpen(false).
            if (!mSemaphore.tryAcquire(3, TimeUnit.SECONDS)) {
                Log.w(Tag, "Timeout while start oreo");
                return reOpen(false);
            }
        } catch (Exception e) {
            Log.w(Tag, "exception while initialize oreo");
            return reOpen(false);
        }

        // check status...
        if ((mOreoStatus == STATUS_INIT) || (mOreoStatus == STATUS_STOP)) {
            result = false;
        }

        return reOpen(result);
    }

    /**
     * Close current connection with BLE remote controller.
     */
    @Override
    public void close() {

        // Set first so startNotify loops and a late touch-version read stop, instead of moving the
        // controller back to a started state.
        mOreoStatus = STATUS_STOP;

        if(mOreoHandler != null)
        {
            // Queued ahead of the device stop, so notifications are disabled on the handler thread
            // before the teardown.
            stopNotify();

            mOreoHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Null when open() failed to create it and only a retry was scheduled.
                    if (bleDevice != null) {
                        bleDevice.removeListener(Oreo.this);
                        bleDevice.stop();
                    }
                }
            });
            // quitSafely still runs messages already due, including the two just posted, and drops
            // delayed ones such as pending reconnects and retries; join waits for that to finish.
            mOreoHandler.getLooper().quitSafely();
            try {
                mOreoThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Back to null and STATUS_INIT, so the next open() builds a new thread and posts a fresh
        // find, and a second close() finds nothing to stop.
        mOreoThread = null;
        mOreoHandler = null;

        mOreoStatus = STATUS_INIT;
    }

    @Override
    void reset() {

        // Runs on the handler thread, so it needs the handler created by open() or reOpen(); the
        // write of 0x01 is skipped if the reset characteristic has not been discovered.
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag, "reset controller");
                byte[] reset = {0x01};

                if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_RESET_UUID) != null) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_RESET_UUID).setValue(reset);
                } else {
                    Log.d(Tag, "reset controller but not find Characteristics");
                }
            }
        });
    }

    @Override
    public void onConnected(String address) {
        Log.d(Tag, "onConnected " + address);

        // Both states advance together, so motion frames from now on carry 2 in byte 50.
        mOreoStatus = STATUS_CONNECTED;

        connection_status = CONNECTION_STATUS_CONNECTED;
    }

    @Override
    public void onDisconnected(String address) {
        Log.d(Tag, "onDisconnected " + address);

        // A disconnect during setup or after close() only updates the reported state; in any other
        // status it is treated as a dropped link and reconnected.
        if ((mOreoStatus == STATUS_INIT) || (mOreoStatus == STATUS_STOP)) {
            connection_status = CONNECTION_STATUS_DISCONNECT;
        } else {
            bleDevice.disconnectGatt();

            // restart
            int last_connection_status = connection_status;

            connection_status = CONNECTION_STATUS_CONNECTING;

            // The re-find waits BLE_DELAYD (4000 ms) and clears the discovered characteristics and
            // battery counter, so the startup read chain runs again.
            mOreoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(Tag, " reconnect controller");
                    mAllCharacteristics.clear();

                    try_battery_times = 0;
                    bleDevice.FindOreo(null);
                }
            }, Oreo.BLE_DELAYD);

            // A frame is pushed only if the link had been connected. Merging sendBuff onto itself
            // at index 0 copies 51 bytes in place and then sets byte 50 to 1, so the callback sees
            // the connecting state with the last motion and battery data.
            if (last_connection_status == CONNECTION_STATUS_CONNECTED) {
                mergerSendDataWithIndext(0, sendBuff);

                Bundle b = new Bundle();
                b.putByteArray("data_event", sendBuff);
                if(callback != null) {
                    callback.on3DFEvent(b);
                }
                else
                    Log.w(Tag, "onDisconnected without callback");
            }
        }
    }

    @Override
    public void onRssiRead(int rssi) {

    }

    /**
     * Each read result triggers the next read in a fixed chain of firmware version, touch version,
     * data format and battery; onCharacteristicDiscovery starts the chain.
     */
    @Override
    public void onDataRead(BleCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();

        if(JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID.equals(uuid)) {
            mControllerVer = new String(characteristic.getValue());

            Log.d(Tag, "read joy version is:" + mControllerVer);

            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID).readValue();
        }
        else if(JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID.equals(uuid)) {
            mControllerTouchVer = new String(characteristic.getValue());

            Log.d(Tag, "read joy touch version is:" + mControllerTouchVer);

            // If close() ran meanwhile, the chain stops here and the semaphore is not released, so
            // a waiting open() times out.
            if (mOreoStatus == STATUS_STOP) {
                Log.d(Tag, "controller goto stop for some reason");
            } else {
                mOreoStatus = STATUS_START;
                mSemaphore.release();

                // next step, read the 3dof data format
                mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID).readValue();
            }
        } else if(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID.equals(uuid)) {
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);

            delayMs(100);
            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).readValue();
        } else if(JOY_BLE_CHARACTERISTIC_BATTERY_UUID.equals(uuid)) {
            int battery_data = characteristic.getIntValue();

            // A first reading of exactly 100 schedules one more read after 3000 ms. Example: the
            // first read returns 100 with try_battery_times 0, so it schedules the re-read, starts
            // notifications and sets the counter to 1; the re-read then only updates bytes from
            // 46.
            if (battery_data == 100) {
                if (try_battery_times == 0) {
                    mOreoHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).readValue();
                        }
                    }, 3000);
                }
            }

            mergerSendDataWithIndext(INDEXTOFBATT, Utils.getBytes(battery_data));

            // Only the first read after a find sets STATUS_RUNNING and enables notifications, so
            // the later re-read does not start them twice.
            if (try_battery_times == 0) {
                // find controller and startup
                mOreoStatus = STATUS_RUNNING;
                delayMs(100);
                startNotify();
            }

            Log.i(Tag, "ble start notify 3dof & battery data: " + battery_data + " " + try_battery_times);

            ++try_battery_times;
        }
    }

    /**
     * Notifications arrive here once startNotify has enabled them; motion frames are forwarded to
     * the callback, while battery changes only update sendBuff for the next frame.
     */
    @Override
    public void onDataChange(BleCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        if(JOY_BLE_CHARACTERISTIC_3DF_UUID.equals(uuid)) {
            // joy data
            byte[] data = characteristic.getValue();

            mergerSendDataWithIndext(INDEXTOFJOY, data);

            Bundle b = new Bundle();
            b.putByteArray("data_event", sendBuff);

            // Fallback for a missed onConnected: on the 11th motion frame while not marked
            // connected, the state becomes connected, and any frame seen while connected resets
            // the count.
            if (connection_status != CONNECTION_STATUS_CONNECTED) {
                Log.w(Tag, "change data with connection status " + connection_status + " ?" + notify_with_no_connection_count);
                notify_with_no_connection_count++;
                if (notify_with_no_connection_count > BLE_NOTIFY_3DOF_CHECK_COUNT) {
                    connection_status = CONNECTION_STATUS_CONNECTED;
                }
            } else {
                notify_with_no_connection_count = 0;
            }

            if (callback != null) {
                callback.on3DFEvent(b);
            } else {
                Log.e(Tag, "onDataChange without callback");
            }
        } else if (JOY_BLE_CHARACTERISTIC_BATTERY_UUID.equals(characteristic.getUuid().toString())) {
            // joy battery
            int battery_data = characteristic.getIntValue();

            Log.i(Tag, "onDataChange battery:" + battery_data);

            mergerSendDataWithIndext(INDEXTOFBATT, Utils.getBytes(battery_data));
        }
    }

    @Override
    public void onCharacteristicDiscovery(BleCharacteristic characteristic) {
        // Every discovered characteristic is stored, replacing an earlier entry with the same
        // UUID.
        mAllCharacteristics.put(characteristic.getUuid().toString(), characteristic);

        // get joy versions
        if (JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID.equals(characteristic.getUuid().toString())) {
            // Discovering the firmware version characteristic starts the read chain in onDataRead
            // after 100 ms.
            mOreoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID).readValue();
                }
            }, 100);
        }
    }

    /**
     * enable values changes notification for 3dof and battery.
     */
    void startNotify() {
        // Retries on the handler thread every 500 ms until the status is RUNNING and the motion
        // characteristic exists, then enables its notification once; STATUS_STOP ends the loop.
        // Example: 5 s without success is 10 attempts and one warning.
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOreoStatus == STATUS_STOP) {
                    return;
                }

                if ((mOreoStatus == STATUS_RUNNING) && (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID) != null)) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), true);
                }
                else {
                    ++mTry3DofCharacteristic;
                    if (mTry3DofCharacteristic % BLE_NOTIFY_3DOF_CHECK_COUNT == 0) {
                        Log.w(Tag, "BLE 3Dof Characteristic not find and try " + mOreoStatus);
                    }

                    mOreoHandler.postDelayed(this, BLE_NOTIFY_3DOF_DELAYD);
                }
            }
        });

        // The battery loop starts 2000 ms later, retries every 2000 ms and logs every 4th failure,
        // which comes to about one warning per 8 s.
        mOreoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mOreoStatus == STATUS_STOP) {
                    return;
                }

                if ((mOreoStatus == STATUS_RUNNING) && (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID) != null)) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), true);
                } else {
                    ++mTryBatteryCharacteristic;

                    if (mTryBatteryCharacteristic % BLE_NOTIFY_BATTERY_CHECK_COUNT == 0) {
                        Log.w(Tag, "BLE Battery Characteristic not find and try " + mOreoStatus);
                    }

                    mOreoHandler.postDelayed(this, BLE_NOTIFY_BATTERY);
                }
            }
        }, BLE_NOTIFY_BATTERY);
    }

    /**
     * disable values changes notification.
     */
    void stopNotify() {
        // Runs on the handler thread and skips any characteristic that was not discovered.
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID) != null) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), false);
                }

                if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID) != null) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), false);
                }
            }
        });
    }

    /**
     * Copies at most the bytes that fit between index and the end of the 51-byte buffer, then
     * rewrites byte 50 from connection_status, so the state byte always wins over copied data.
     * Example: 60 motion bytes at index 1 copy min(60, 50) = 50 bytes into 1..50, and byte 50 is
     * then overwritten. A null array or an index outside 0..50 copies nothing but still refreshes
     * byte 50.
     */
    private void mergerSendDataWithIndext(int index, byte[] data) {
        if (data != null && index >= 0 && index < sendBuff.length) {
            int length = Math.min(data.length, sendBuff.length - index);
            for (int i = 0; i < length; i++) {
                sendBuff[index + i] = data[i];
            }
        }

        if (connection_status == CONNECTION_STATUS_DISCONNECT) {
            sendBuff[50] = 0x00;
        }
        if (connection_status == CONNECTION_STATUS_CONNECTING) {
            sendBuff[50] = 0x01;
        }
        if (connection_status == CONNECTION_STATUS_CONNECTED) {
            sendBuff[50] = 0x02;
        }
    }

    @Override
    String getVersion() {
        if (mOreoStatus == STATUS_CONNECTED) {
            Log.w(Tag, "No connection created yet");
        }
        // Before the first open() both parts are null, giving "null_WITH_null"; open() sets
        // "OreoNone" and "0" until the version reads replace them.
        return mControllerVer + "_WITH_" + mControllerTouchVer;
    }

    /**
     * With the force flag set, this makes sure the handler thread exists and calls open() again,
     * on a thread of its own, after 4000 ms while the status is still STATUS_INIT. A failing
     * device is therefore retried every 4 s.
     */
    boolean reOpen(boolean is_opened) {

        Log.d(Tag, "Retry :" + mOreoStatus + " ble:" + Preference.isForceOreo());

        if (Preference.isForceOreo()) {
            // trigger restart...
            synchronized (this) {
                if (mOreoThread == null) {
                    mOreoThread = new HandlerThread("OREO THREAD");
                    mOreoThread.start();

                    // make thread
                    mOreoHandler = new Handler(mOreoThread.getLooper());
                }
            }

            mOreoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only a device still in STATUS_INIT is reopened; any other status just logs.
                    if (mOreoStatus == STATUS_INIT) {
                        // open() waits for the find it posts to this thread, so it runs on its own.
                        new Thread(Oreo.this::open).start();
                    } else {
                        Log.d(Tag, "Retry => reconnect");
                    }
                }
            }, BLE_DELAYD);
        }

        if (mOreoStatus != STATUS_INIT) {
            Log.w(Tag, "Continue to Try Oreo Controller...");
        }

        // With the force flag set, the result is true even when opening failed, because the
        // scheduled retry keeps trying.
        return Preference.isForceOreo() || is_opened;
    }
}
