package com.beltetec.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.beltetec.framework.net.binder.Acceptor;
import com.beltetec.framework.net.binder.Connection;
import com.beltetec.framework.net.binder.Connector;
import com.beltetec.sdk.controller.Controller;
import com.beltetec.sdk.display.GlassesDisplay;
import com.beltetec.sdk.display.GlassesListener;
import com.beltetec.sdk.display.PrimaryDisplayListener;
import com.beltetec.sdk.display.SurfaceListener;
import com.beltetec.sparrow.util.ActivityLifecycleCallbacks;
import com.beltetec.sparrow.util.ServerNameHelper;
import com.beltetec.stub.NativeHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * HOST EXAMPLE: does the native host's part for the Java half of the glasses' native SDK
 * (sdk/), the way the glasses' native library calls it, and prints what the native side
 * (the stand-in library) received.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeHostExample {
    static final byte[] SERVER = "glasses_server".getBytes();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(NativeHostExample.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, ServerNameHelper.SERVER_NAME_PERMISSION);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        NativeHost.takeRecords();

        // C1: a BLE controller's 3DoF sample, then a touch on the phone screen
        BleController ble = new BleController("Oreo Controller", 80);
        Controller bleController = new Controller();
        Thread nativeThread = new Thread(() -> bleController.setUpNativeEx(app, 0x1001, 1));
        nativeThread.start();
        ble.connectWhenAsked(Duration.ofSeconds(5));
        Glasses.runUntil(() -> !nativeThread.isAlive(), Duration.ofSeconds(5));
        Glasses.runUntil(() -> false, Duration.ofMillis(300));
        ble.notify3Dof(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        System.out.println("BLE controller " + bleController.getVersion() + ", function " + bleController.getFunction());
        bleController.close();

        Controller touch = new Controller();
        touch.setUpNativeEx(activity.get(), 0x1002, 0);
        ShadowLooper.idleMainLooper();
        ViewGroup decor = (ViewGroup) activity.get().getWindow().getDecorView();
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        overlay.layout(0, 0, 1000, 2000);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 750, 500, 0));
        touch.close();

        // C2: the glasses display and its listeners
        GlassesDisplay display = new GlassesDisplay(activity.get(), 0x2001);
        activity.get().setContentView(display.getFrameLayout());
        display.getFrameLayout().addView(display.getSurfaceView());
        surfaceCreated(display.getSurfaceView());
        display.startDisplay(0x2001);
        display.stopDisplay(0x2001);
        ShadowLooper.idleMainLooper();
        SurfaceView surface = new SurfaceView(activity.get());
        surface.getHolder().addCallback(new SurfaceListener(app, 0x2002));
        surfaceCreated(surface);
        app.getSystemService(DisplayManager.class).registerDisplayListener(new PrimaryDisplayListener(0x2003), null);
        ShadowDisplayManager.removeDisplay(ShadowDisplayManager.addDisplay("w1920dp-h1080dp"));
        Dialog dialog = new Dialog(activity.get());
        GlassesListener glassesListener = new GlassesListener(0x2004);
        dialog.setOnShowListener(glassesListener);
        dialog.setOnCancelListener(glassesListener);
        dialog.show();
        dialog.cancel();
        ShadowLooper.idleMainLooper();

        // C5: activity lifecycle and frames
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks());
        activity.pause().resume();
        new com.beltetec.chameleon.SurfaceListener(0x5001, 0x5002).onFrameAvailable(null);
        new com.beltetec.chameleon.ImageListener(0x5003, 0x5004).onImageAvailable(null);

        // C3: an acceptor and a connector in one process, and a message between them
        NativeHost.registerAcceptor(SERVER, 0x3001);
        Acceptor.startListen(app);
        Acceptor service = Robolectric.buildService(ai.nreal.framework.net.binder.Acceptor.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), ai.nreal.framework.net.binder.Acceptor.class.getName()),
                service.onBind(new Intent()));
        Connector connector = new Connector();
        connector.setNativeNewConnectionCallback(0x3002);
        connector.setNativeConnectFailedCallback(0x3003);
        connector.connect(app, app.getPackageName(), SERVER, 0x3004);
        // the connector's connection is handed to the native side before the acceptor's post call
        Glasses.runUntil(() -> NativeHost.recorded("nativePostNewConnection"), Duration.ofSeconds(5));
        Connection connection = (Connection) NativeHost.lastConnection();
        connection.sendMessage("hello glasses".getBytes());
        connection.close();
        connector.disconnect(app);
        Acceptor.stopListen(app);

        // C4: the server's package, asked for by a client
        ServerNameHelper.StartReceiver(app);
        System.out.println("server package: " + ServerNameHelper.GetServerName(app));
        ServerNameHelper.StopReceiver(app);

        System.out.println("native side received:");
        System.out.print(NativeHost.takeRecords());
    }

    private static void surfaceCreated(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Each callback gets created, changed and destroyed back to back at a fixed 1920x1080; on
        // Android the system calls these as the surface really appears, resizes and goes away.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 1920, 1080);
            callback.surfaceDestroyed(holder);
        }
    }
}
