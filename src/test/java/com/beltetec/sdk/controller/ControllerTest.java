/*
 * Tests Controller, BleDevice and BleCharacteristic against a fake BLE controller and
 * Robolectric's Bluetooth and view shadows. Each test sets the two static Preference flags and
 * reads, as text, what was sent to the native handle through NativeHost.takeRecords. The tests
 * call takeRecords once beforehand to discard earlier output, then assert the exact text.
 */
package com.beltetec.sdk.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beltetec.host.BleController;
import com.beltetec.host.Glasses;
import com.beltetec.stub.NativeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.UUID;

/**
 * C1: the controller forwards BLE 3DoF samples and screen touches to the native handle; the
 * device choice, the forced retry and refused BLE writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These flags are set through static calls, so they are reset before every test; otherwise
        // one test's setting would carry into the next.
        Preference.setOnlyUseOreo(false);
        Preference.setForceOreo(false);
        NativeHost.takeRecords();
    }

    @Test
    public void bleControllerFramesReachNativeHandle() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        BleController ble = new BleController("NrealLight-Con", 80);
        Controller controller = new Controller();
        // setUpNative runs on its own thread because the test thread has to answer the BLE
        // connection through connectWhenAsked. The thread ending shows that setUpNative has
        // returned.
        Thread nativeThread = new Thread(() -> controller.setUpNative(app, 7));
        nativeThread.start();
        ble.connectWhenAsked(Duration.ofSeconds(5));
        assertTrue(Glasses.runUntil(() -> !nativeThread.isAlive(), Duration.ofSeconds(5)));
        Glasses.runUntil(() -> false, Duration.ofMillis(300));
        assertEquals("OREO-1.2_WITH_T3", controller.getVersion());
        assertEquals(0, controller.getControllerType());
        // A fresh BleDevice reports disconnected, so it does not share the controller's
        // connection.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, new BleDevice(app).getConnectionState());

        // Worked out: byte 0 is 00 and bytes 1 to 3 carry 09 08 07. Then 42 zero bytes fill 4 to
        // 45, bytes 46 to 49 are 50 00 00 00 (0x50 = 80), and byte 50 is 02, 51 bytes in all.
        ble.notify3Dof(new byte[]{9, 8, 7});
        // 3DoF from byte 1, battery (80, little-endian int) from byte 46, link state 2 in byte 50
        assertEquals("doSend3dfData handle=7 data=00090807" + "00".repeat(42) + "50000000" + "02\n",
                NativeHost.takeRecords());

        // After reset the controller still forwards frames to the same handle.
        controller.reset();
        ble.notify3Dof(new byte[]{9, 8, 7});
        assertTrue(NativeHost.takeRecords().startsWith("doSend3dfData handle=7"));
        ble.disconnect();
        ble.notify3Dof(new byte[]{1});
        // After the BLE link drops, the last byte, the link state, is 01 instead of 02.
        assertTrue(NativeHost.takeRecords().endsWith("01\n"));
        controller.close();
    }

    @Test
    public void deviceChoiceFallsBackToTouchOnlyForDefaultChoice() {
        // Bluetooth on but no bonded controller: the BLE controller does not open
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Controller controller = new Controller();
        controller.setUpNativeEx(activity, 3, 2);
        // With choice 2 the failed BLE controller gives way to Device.HANDSET.
        assertEquals(Device.HANDSET, controller.getControllerType());
        controller.close();

        // the failed BLE controller was closed once already; closing the controller closes it again
        controller.setUpNativeEx(activity, 3, 1);
        // With choice 1 the type stays 0 even though no controller connected.
        assertEquals(0, controller.getControllerType());
        controller.close();

        // only the BLE controller: it stays the device, with no fallback to touch
        Preference.setOnlyUseOreo(true);
        controller.setUpNativeEx(activity, 3, 2);
        assertEquals(0, controller.getControllerType());
        assertEquals("OreoNone_WITH_0", controller.getVersion());
    }

    @Test
    public void forcedControllerIsFoundByTheRetry() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Preference.setForceOreo(true);
        Controller controller = new Controller();
        // nothing bonded yet: forced mode reports the controller open and retries after 4 s
        controller.setUpNativeEx(app, 4, 1);
        BleController ble = new BleController("NrealLight-Con", 80);
        ble.connectWhenAsked(Duration.ofSeconds(6));
        // The version changes to the connected form only once the retry finds the controller
        // bonded after setup.
        assertTrue(Glasses.runUntil(() -> controller.getVersion().equals("OREO-1.2_WITH_T3"), Duration.ofSeconds(3)));
        controller.close();
    }

    @Test
    public void refusedWritesAreReported() {
        // A shadow GATT with an empty callback, so all writes go to Robolectric and no device
        // takes part.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        // 0x2902 is the standard Client Characteristic Configuration descriptor, the one written
        // to turn notifications on.
        UUID config = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic joy = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        joy.addDescriptor(new BluetoothGattDescriptor(config, BluetoothGattDescriptor.PERMISSION_WRITE));
        // Without this, Robolectric's shadow refuses setCharacteristicNotification for this
        // characteristic.
        shadowOf(gatt).allowCharacteristicNotification(joy);
        BleCharacteristic characteristic = new BleCharacteristic(gatt, joy);

        // a characteristic of no service: the stack refuses the descriptor write, and the next
        // call writes it again once it can go through
        assertFalse(characteristic.enableNotification(config, true));
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(joy);
        assertTrue(characteristic.enableNotification(config, true));
        // The last bytes written to the GATT are the standard enable-notification value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // A busy status from writeCharacteristic makes setValue return false.
        assertFalse(characteristic.setValue(new byte[]{1}));
    }

    @Test
    public void screenTouchBecomesTouchPacket() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the app's content starts 100 px down, below a bar
        View content = activity.findViewById(android.R.id.content);
        // The shift makes window and content coordinates differ, so the tap below shows that the
        // overlay passes positions on in window terms.
        content.setTranslationY(100);
        View button = new View(activity);
        boolean[] tapped = new boolean[1];
        button.setOnClickListener(v -> tapped[0] = true);
        ((ViewGroup) content).addView(button, 200, 50);
        Controller controller = new Controller();
        // Choice 0 sets up screen touch. The controller adds an overlay as the decor view's last
        // child, which the test picks up after the looper runs.
        controller.setUpNativeEx(activity, 5, 0);
        ShadowLooper.idleMainLooper();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        // On this 1000 by 2000 overlay, the down at the top-left corner maps to x -1, y 1, and the
        // up at the bottom-right to x 1, y -1. Read as little-endian floats, 000080bf is -1.0 and
        // 0000803f is 1.0.
        overlay.layout(0, 0, 1000, 2000);
        button.layout(0, 0, 200, 50);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1000, 2000, 0));
        // x, y as little-endian floats in -1..1 (y up), then 1 while pressed and 0 on release
        assertEquals("doSendTouchData handle=5 data=000080bf0000803f01\n"
                + "doSendTouchData handle=5 data=0000803f000080bf00\n", NativeHost.takeRecords());

        // a tap where the screen shows the button
        ShadowLooper.idleMainLooper();
        tapped[0] = false;
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // An offset of 100, 20 falls inside the 200 by 50 button, so the overlay must hand the
        // touch on to it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 20, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 100, at[1] + 20, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(tapped[0]);
        controller.close();
        ShadowLooper.idleMainLooper();
        // The overlay is gone from the decor view once the looper has run after close.
        assertEquals(-1, decor.indexOfChild(overlay));
    }
}
