package com.beltetec.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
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
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** C1: the controller forwards BLE 3DoF samples and screen touches to the native handle. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Preference.setOnlyUseOreo(false);
        NativeHost.takeRecords();
    }

    @Test
    public void bleControllerFramesReachNativeHandle() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        BleController ble = new BleController("NrealLight-Con", 80);
        Controller controller = new Controller();
        Thread nativeThread = new Thread(() -> controller.setUpNative(app, 7));
        nativeThread.start();
        ble.connectWhenAsked(Duration.ofSeconds(5));
        assertTrue(Glasses.runUntil(() -> !nativeThread.isAlive(), Duration.ofSeconds(5)));
        Glasses.runUntil(() -> false, Duration.ofMillis(300));
        assertEquals("OREO-1.2_WITH_T3", controller.getVersion());
        assertEquals(0, controller.getControllerType());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, new BleDevice(app).getConnectionState());

        ble.notify3Dof(new byte[]{9, 8, 7});
        // 3DoF from byte 1, battery (80, little-endian int) from byte 46, link state 2 in byte 50
        assertEquals("doSend3dfData handle=7 data=00090807" + "00".repeat(42) + "50000000" + "02\n",
                NativeHost.takeRecords());

        controller.reset();
        ble.notify3Dof(new byte[]{9, 8, 7});
        assertTrue(NativeHost.takeRecords().startsWith("doSend3dfData handle=7"));
        ble.disconnect();
        ble.notify3Dof(new byte[]{1});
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
        assertEquals(Device.HANDSET, controller.getControllerType());
        controller.close();

        // the failed BLE controller was closed once already; closing the controller closes it again
        controller.setUpNativeEx(activity, 3, 1);
        assertEquals(0, controller.getControllerType());
        controller.close();

        Preference.setOnlyUseOreo(true);
        controller.setUpNativeEx(activity, 3, 2);
        assertEquals(Device.HANDSET, controller.getControllerType());
        assertEquals("HandsetV2", controller.getVersion());
    }

    @Test
    public void screenTouchBecomesTouchPacket() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Controller controller = new Controller();
        controller.setUpNativeEx(activity, 5, 0);
        ShadowLooper.idleMainLooper();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        overlay.layout(0, 0, 1000, 2000);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1000, 2000, 0));
        // x, y as little-endian floats in -1..1 (y up), then 1 while pressed and 0 on release
        assertEquals("doSendTouchData handle=5 data=000080bf0000803f01\n"
                + "doSendTouchData handle=5 data=0000803f000080bf00\n", NativeHost.takeRecords());
        controller.close();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, decor.indexOfChild(overlay));
    }
}
