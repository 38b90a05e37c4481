/*
 * Drives a Bluetooth LE hand controller through a numbered status sequence and turns its
 * notifications into a 51-byte frame for the callback. open() registers service and characteristic
 * filters on a BleDevice, starts a private HandlerThread, posts a search for the bonded controller
 * and waits up to three seconds on a semaphore. The BleDevice.Listener callbacks then carry the
 * handshake: discovered characteristics are stored by UUID, and the version, touch version, format
 * and battery characteristics are read in a chain, each read started by the previous result. The
 * touch-version read releases open(), and the first battery read turns on notifications. Motion
 * and battery values are merged into sendBuff at fixed offsets, and the last byte carries the
 * connection status; a disconnect while active schedules a new search, and reOpen schedules a full
 * retry when Preference.isForceOreo() is set.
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

  //1 first time dose not connect, get the bond device
  //2 first time dose not connect, get the bond device pair, find and connect
  //3 connected wait discover
  //4 discover wait enable notification
  //5 gatt enabled and get data
  public static final int STATUS_NONE = 0;
  /**
   * Status moves INIT (constructor, close) to FIND (bonded device found), CONNECTED (onConnected),
   * START (touch version read), RUNNING (first battery read), and is set to STOP by close; open()
   * counts anything but INIT or STOP as success.
   */
  public static final int STATUS_INIT = 1;
  public static final int STATUS_FIND = 2;
  public static final int STATUS_CONNECTED = 3;
  public static final int STATUS_START = 4;
  public static final int STATUS_RUNNING = 5;
  public static final int STATUS_STOP = 6;

  private static final String NREAL_BLE_CONTROLLER = "Oreo Controller";
  private static final String NREAL_BLE_JOY_NEW = "NrealLight-Con";
  private static final String PROP_FILE = "/data/joy_info";
  /**
   * Times are in milliseconds: the motion-notification setup retries every 500 ms and logs every
   * 10th try (every 5 s); the battery setup retries every 2000 ms and logs every 4th try (every 8
   * s); BLE_DELAYD delays both reconnects and retries.
   */
  public static final int BLE_NOTIFY_3DOF_DELAYD = 500;
  public static final int BLE_NOTIFY_3DOF_CHECK_COUNT = 10;  //500ms interval
  public static final int BLE_NOTIFY_BATTERY = 2000;
  public static final int BLE_NOTIFY_BATTERY_CHECK_COUNT = 4;
  public static final int BLE_DELAYD = 4000;
  /**
   * Offsets into sendBuff where the motion bytes and the battery bytes are copied.
   */
  private static final int INDEXTOFJOY = 1;
  private static final int INDEXTOFBATT = 46;

  private static final String JOY_BLE_SERVER_3DF_UUID =
      "0000fe55-0000-1000-8000-00805f9b34fb";
  private static final String JOY_BLE_SERVER_BATTERY_UUID =
      "0000180f-0000-1000-8000-00805f9b34fb";
  private static final String JOY_BLE_SERVER_DEVICE_INFO_UUID =
      "0000180a-0000-1000-8000-00805f9b34fb";
  private static final String JOY_BLE_CHARACTERISTIC_3DF_UUID =
      "00000001-1000-1000-8000-00805f9b34fb";
  private static final String JOY_BLE_CHARACTERISTIC_RESET_UUID =
      "00000002-0000-1000-8000-00805f9b34fb";
  private static final String JOY_BLE_CHARACTERISTIC_BATTERY_UUID =
      "00002a19-0000-1000-8000-00805f9b34fb";
  private static final String JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID =
      "00003a01-0000-1000-8000-00805f9b34fb";
  private static final String JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID =
          "00002a26-0000-1000-8000-00805f9b34fb";
  private static final String JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID =
      "00002a28-0000-1000-8000-00805f9b34fb";
  private static final String CLIENT_CHARACTERISTIC_CONFIG =
      "00002902-0000-1000-8000-00805f9b34fb";

  /**
   * * | Indext | Length |    Description    |
   * |   0    |   1    | Controller Status |
   * |   01   |   45   | current data      |
   * |   46   |   4    | battery           |
   * |   50   |   1    | connection status |
   */
  private byte sendBuff[] = new byte[51];

  private Context mContext;

  private BleDevice bleDevice;
  private HandlerThread mOreoThread;
  private Handler mOreoHandler;
  /**
   * Created with zero permits, so open() blocks until the search reports no controller or the
   * touch version has been read.
   */
  private Semaphore mSemaphore;

  /**
   * Keyed by UUID.toString(), which is lower case and so matches the constants; cleared before
   * each search so characteristics from an earlier connection are not reused.
   */
  private Map<String, BleCharacteristic> mAllCharacteristics = new HashMap<>();
  private int mOreoStatus = STATUS_NONE;

  /**
   * Only used to throttle the retry warnings in startNotify; never reset.
   */
  private int mTry3DofCharacteristic = 0;
  private int mTryBatteryCharacteristic = 0;
  private String mControllerVer = null;
  private String mControllerTouchVer = null;

  /**
   * Battery reads since the last search; zero marks the first read, which starts notifications.
   */
  private int try_battery_times = 0;
  /**
   * These three values are written into sendBuff[50] as 0x00, 0x01 and 0x02.
   */
  private int CONNECTION_STATUS_DISCONNECT = 0;
  private int CONNECTION_STATUS_CONNECTING = 1;
  private int CONNECTION_STATUS_CONNECTED = 2;
  private int connection_status = 0;
  /**
   * Motion notifications seen in a row while connection_status is not CONNECTED.
   */
  private int notify_with_no_connection_count = 0;
  private int time_log  = 0;

  Oreo(Context context, IControllerEventCallback callback) {
    super(context, callback);
    mContext = context;
    mSemaphore = new Semaphore(0);
    // INIT makes the first open() post a search.
    mOreoStatus = STATUS_INIT;
    sendBuff[0] = (byte) 0x00;

  }

  /**
   * Blocks the calling thread, which is the handler thread when called from onDataRead; an
   * interruption is printed and ignored.
   */
  void delayMs(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  int getFunction() {
    return 814;
  }

  @Override
  public boolean open() {
    try {
      bleDevice = new BleDevice(mContext);
    } catch (Exception e) {
      Log.w(Tag, " Get Bluetooth fail!");
      return reOpen(false);
    }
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
    // Every failure path returns through reOpen(false), so a forced retry is still scheduled even
    // before the handler thread exists.
    if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH)
        != PackageManager.PERMISSION_GRANTED) {
      Log.w(Tag, " permission.BLUETOOTH DENIED");
      return reOpen(false);
    }

    //step 1
    if (!bleDevice.isEnabled()) {
      Log.w(Tag, "Bluetooth is not enabled.");
      return reOpen(false);
    }

    mControllerVer = "OreoNone";
    mControllerTouchVer = "0";
    connection_status = CONNECTION_STATUS_CONNECTING;

    // reOpen can create the thread too, possibly from a retry thread, so creation is guarded; the
    // thread is reused until close() clears it.
    synchronized (this) {
      if(mOreoThread == null){
        mOreoThread = new HandlerThread("OREO THREAD");
        mOreoThread.start();
        mOreoHandler = new Handler(mOreoThread.getLooper());
      }
    }

    // Only INIT posts a search; from FIND or later, open() just waits for a permit from the
    // running handshake.
    if(mOreoStatus == STATUS_INIT) {
      // Permits left by earlier attempts (a reconnect, a search that ended after a timeout) are
      // dropped, so only this search releases the wait below.
      mSemaphore.drainPermits();
      // If no bonded controller is found, the permit is released at once with status still INIT,
      // so open() reports failure; if one is found, the permit comes later from onDataRead.
      mOreoHandler.post(
              new Runnable() {
                @Override public void run() {
                  mAllCharacteristics.clear();
                  try_battery_times = 0;
                  boolean is_find_oreo = bleDevice.FindOreo(null);
                  if (!is_find_oreo) {
                    Log.i(Tag, "can not find bonded oreo");
                    mSemaphore.release();
                  } else {
                    mOreoStatus = STATUS_FIND;
                  }
                }
              }
      );
    }

    try {
      // On timeout the posted search keeps running; only this call reports failure.
      if (!mSemaphore.tryAcquire(3, TimeUnit.SECONDS)) {
        Log.w(Tag, "Timeout while start oreo");
        return reOpen(false);
      }
    } catch (Exception e) {
      Log.w(Tag, "exception while initialize oreo");
      return reOpen(false);
    }

    //将结果（初始化过程是否成功）返回给上层并再次执行连接重试请求。
    return reOpen(mOreoStatus != STATUS_INIT && mOreoStatus != STATUS_STOP);
  }

  @Override
  public void close() {
    // STOP is set first so pending startNotify loops and the read chain stop acting.
    mOreoStatus = STATUS_STOP;
    if(mOreoHandler!= null) {
      stopNotify();
      mOreoHandler.post(new Runnable() {
        @Override public void run() {
          // Null when open() failed to create it and only a retry was scheduled.
          if (bleDevice != null) {
            bleDevice.removeListener(Oreo.this);
            bleDevice.stop();
          }
        }
      });
      //use quitSafely to make sure all messages are processed first
      mOreoHandler.getLooper().quitSafely();
      try {
        // After the join nothing more runs on the handler thread.
        mOreoThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    mOreoThread = null;
    mOreoHandler = null;
    // Back to INIT so the next open() posts a fresh search.
    mOreoStatus = STATUS_INIT;
  }

  @Override
  void reset() {
    // Writes the single byte 0x01 to the reset characteristic, on the handler thread; nothing is
    // written if it was not discovered.
    mOreoHandler.post(new Runnable() {
      @Override public void run() {
        Log.d(Tag, "reset controller");
        final byte[] b = new byte[] { 0x01 };
        if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_RESET_UUID) != null) {
          mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_RESET_UUID).setValue(b);
        } else {
          Log.d(Tag, "reset controller but not find Characteristics");
        }
      }
    });
  }

  @Override
  public void onConnected(String s) {
    Log.d(Tag, "onConnected " + s);
    mOreoStatus = STATUS_CONNECTED;
    connection_status = CONNECTION_STATUS_CONNECTED;
  }

  @Override
  public void onDisconnected(String s) {
    Log.d(Tag, "onDisconnected " + s);
    // During INIT or STOP the loss is only recorded; otherwise the GATT is dropped, status shows
    // connecting and a new search starts after 4000 ms.
    if(mOreoStatus == STATUS_INIT || mOreoStatus == STATUS_STOP){
      connection_status = CONNECTION_STATUS_DISCONNECT;
    }else{
      //gatt object closed , close and re-open
      bleDevice.disconnectGatt();
      int last_connection_status = connection_status;
      connection_status = CONNECTION_STATUS_CONNECTING;
      mOreoHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Log.d(Tag, " reconnect controller");
          mAllCharacteristics.clear();
          try_battery_times = 0;
          bleDevice.FindOreo(null);
        }
      }, BLE_DELAYD);
      // A frame is sent only on losing an established link; merging sendBuff into itself at index
      // 0 leaves the data unchanged but rewrites byte 50 to 0x01.
      if(last_connection_status == CONNECTION_STATUS_CONNECTED) {
        //refresh the connection status byte and report it
        mergerSendDataWithIndext(0, sendBuff);

        Bundle b = new Bundle();
        b.putByteArray("data_event", sendBuff);
        if (callback == null) {
          Log.w(Tag, "onDisconnected without callback");
        } else {
          callback.on3DFEvent(b);
        }
      }
    }

  }

  @Override
  public void onRssiRead(int i) {

  }

  @Override
  public void onDataRead(BleCharacteristic characteristic) {
    final String uuid = characteristic.getUuid().toString();
    // Read chain: version, then touch version, then format, then battery.
    if (JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID.equals(uuid)) {
      mControllerVer = new String(characteristic.getValue());
      Log.d(Tag, "read joy version is:" + mControllerVer);
      mAllCharacteristics.get(
              JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID).readValue();

    } else if (JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID.equals(uuid)) {
      mControllerTouchVer = new String(characteristic.getValue());
      Log.d(Tag, "read joy touch version is:" + mControllerTouchVer);
      // After close() the chain ends here, the semaphore is not released and status stays STOP.
      if(mOreoStatus == STATUS_STOP) {
          Log.d(Tag, "controller goto stop for some reason");
      }else {
        mOreoStatus = STATUS_START;
        // Wakes open(), which sees START and reports success.
        mSemaphore.release();

        mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID).readValue();
      }
    } else if (JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID.equals(uuid)) {
      // The value is discarded; this step only pauses 100 ms and moves the chain on to the
      // battery.
      characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
      delayMs(100);
      mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).readValue();
    } else if (JOY_BLE_CHARACTERISTIC_BATTERY_UUID.equals(uuid)) {
      int battery_var = characteristic.getIntValue();
      // A first reading of exactly 100 schedules one re-read 3 s later; by then try_battery_times
      // is 1, so the re-read only updates the battery bytes.
      if(battery_var == 100 && try_battery_times == 0){
        mOreoHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).readValue();
          }
        }, 3000);
      }
      mergerSendDataWithIndext(INDEXTOFBATT, Utils.getBytes(battery_var));

      // Only the first read after a search sets RUNNING and starts notifications, 100 ms later.
      if(try_battery_times == 0) {
        mOreoStatus = STATUS_RUNNING;
        delayMs(100);
        startNotify();
      }
      Log.i(Tag, "ble start notify 3dof & battery data: " + battery_var +" "+try_battery_times);
      try_battery_times++;
    }
  }

  @Override
  public void onDataChange(BleCharacteristic characteristic) {
    if (JOY_BLE_CHARACTERISTIC_3DF_UUID.equals(characteristic.getUuid().toString())) {
      byte[] bytes = characteristic.getValue();

      // Motion bytes go to offset 1; the whole buffer is sent with every motion notification.
      mergerSendDataWithIndext(INDEXTOFJOY, bytes);
      Bundle b = new Bundle();
      b.putByteArray("data_event", sendBuff);
      // Keep-alive: after a reconnect that skipped onConnected, the 11th notification in a row
      // (count 11 > 10) sets CONNECTED; that frame still carries 0x01, because byte 50 was written
      // during the merge above.
      if(connection_status != CONNECTION_STATUS_CONNECTED){
        Log.w(Tag, "change data with connection status " + connection_status + " ?" + notify_with_no_connection_count);
        notify_with_no_connection_count++;
        if (notify_with_no_connection_count > BLE_NOTIFY_3DOF_CHECK_COUNT) {
          //		Let this device keep alive.
          connection_status = CONNECTION_STATUS_CONNECTED;
        }
      }else{
        notify_with_no_connection_count = 0;
      }

      if (callback == null) {
        Log.e(Tag, "onDataChange without callback");
      } else {
        callback.on3DFEvent(b);
      }
    } else if (JOY_BLE_CHARACTERISTIC_BATTERY_UUID.equals(characteristic.getUuid().toString())) {
      int battery_var = characteristic.getIntValue();
      Log.i(Tag, "onDataChange battery:" + battery_var);
      byte[] bytes = Utils.getBytes(battery_var);
      mergerSendDataWithIndext(INDEXTOFBATT, bytes);
    }
  }

  @Override public void onCharacteristicDiscovery(BleCharacteristic characteristic) {
    // Every discovered characteristic is stored; the version characteristic also starts the read
    // chain 100 ms later.
    mAllCharacteristics.put(characteristic.getUuid().toString(), characteristic);
    if (JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID.equals(characteristic.getUuid().toString())) {
      mOreoHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID).readValue();
        }
      }, 100);
    }
  }

  void startNotify() {
    // Each of the two tasks reposts itself until status is RUNNING and its characteristic is
    // stored, or status is STOP; motion starts at once, battery after 2000 ms.
    mOreoHandler.post(new Runnable() {
      @Override
      public void run() {
        if (mOreoStatus == STATUS_STOP) {
          return;
        }

        if (mOreoStatus == STATUS_RUNNING && mAllCharacteristics.get(
            JOY_BLE_CHARACTERISTIC_3DF_UUID) != null) {
          mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID)
              .enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), true);
        } else {
          mTry3DofCharacteristic++;
          if (mTry3DofCharacteristic % BLE_NOTIFY_3DOF_CHECK_COUNT == 0) {
            Log.w(Tag, "BLE 3Dof Characteristic not find and try " + mOreoStatus);
          }
          mOreoHandler.postDelayed(this, BLE_NOTIFY_3DOF_DELAYD);
        }
      }
    });
    mOreoHandler.postDelayed(new Runnable() {
      @Override public void run() {
        if (mOreoStatus == STATUS_STOP) {
          return;
        }

        if (mOreoStatus == STATUS_RUNNING
            && mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID) != null) {
          mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID)
              .enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), true);
        } else {
          mTryBatteryCharacteristic++;
          if (mTryBatteryCharacteristic % BLE_NOTIFY_BATTERY_CHECK_COUNT == 0) {
            Log.w(Tag, "BLE Battery Characteristic not find and try " + mOreoStatus);
          }
          mOreoHandler.postDelayed(this, BLE_NOTIFY_BATTERY);
        }
      }
    }, BLE_NOTIFY_BATTERY);
  }

  void stopNotify() {
    // Disables notification only on the characteristics that were discovered; runs on the handler
    // thread before close() stops it.
    mOreoHandler.post(new Runnable() {
      @Override
      public void run() {
        if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID) != null) {
          mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID)
              .enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), false);
        }

        if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID) != null) {
          mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID)
              .enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), false);
        }
      }
    });
  }

  /**
   * * | Indext | Length |    Description    |
   * |   0    |   1    | Joy Status        |
   * |   01   |   45   | current data      |
   * |   46   |   4    | battery           |
   * |   50   |   1    | current Status    |
   */
  private void mergerSendDataWithIndext(int index, byte[] data) {
    // Copies min(data.length, 51 - index) bytes, e.g. 8 bytes at index 46 copies 5 and logs a
    // warning; null data or an index outside 0..50 copies nothing.
    int length = 0;
    if (data != null && index >= 0 && index < sendBuff.length) {
      length = Math.min(data.length, sendBuff.length - index);
      if (length < data.length) {
        Log.w(Tag, "data length " + data.length + " exceeds buffer at index " + index);
      }
    }
    for(int i = 0;i < length;i++){
      sendBuff[index + i] = data[i];
    }
    // Written after the copy, so byte 50 always shows connection_status even when copied data
    // reached it.
    if(connection_status == CONNECTION_STATUS_DISCONNECT)
      sendBuff[50] = 0x00;
    if(connection_status == CONNECTION_STATUS_CONNECTING)
      sendBuff[50] = 0x01;
    if(connection_status == CONNECTION_STATUS_CONNECTED)
      sendBuff[50] = 0x02;
  }


  @Override
  String getVersion() {
    if (mOreoStatus == STATUS_CONNECTED) {
      Log.w(Tag, "No connection created yet");
    }
    // Before any reads this gives "OreoNone_WITH_0", the defaults set in open().
    return mControllerVer + "_WITH_" + mControllerTouchVer;
  }

  boolean reOpen(boolean isSuccess) {
    Log.d(Tag, "Retry :" + mOreoStatus + " ble:" + Preference.isForceOreo());
    // When forced, the thread is created if needed and a check runs after 4000 ms: still INIT
    // starts open() again, any other status only logs.
    if (Preference.isForceOreo()) {
      synchronized (this) {
        if(mOreoThread == null){
          mOreoThread = new HandlerThread("OREO THREAD");
          mOreoThread.start();
          mOreoHandler = new Handler(mOreoThread.getLooper());
        }
      }
      mOreoHandler.postDelayed(new Runnable() {
        @Override public void run() {
          if (mOreoStatus == STATUS_INIT) {
            // open() waits for the search it posts to this thread, so it runs on its own.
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
    // Forced mode always reports success, whatever the attempt returned.
    return Preference.isForceOreo() || isSuccess;
  }
}
