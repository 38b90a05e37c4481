/*
 * Holds the service state in static flags. nativeGlassesInit succeeds only after
 * nativeStartService and unless glasses.init is "fail"; a failure sets error code 3. When the
 * startup state reads 0, a thread waits 300 ms, sets it to 1 and sends action 32 through Control's
 * callback. Deinit clears the flag and Control's values.
 */
package com.beltetec.glasses.api;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the glasses SDK's service start-up API (its native service can't be had here).
 * Glasses init succeeds unless -Dglasses.init=fail. With -Dglasses.startupState=0 the glasses
 * report the end of their display init (action 32) a moment after init, as G-series glasses do.
 * A licence is never accepted.
 */
public class Startup {
    static volatile int sErrorCode = 0;
    static volatile boolean sGlassesInit = false;
    private static boolean sServiceStarted = false;
    private static boolean sDeviceLog = false;
    private static boolean sPaused = false;
    private static final Map<String, Integer> sProperties = new LinkedHashMap<>();

    public static String nativeGetBRIREVIAVersion() {
        return "3.1.2.20260626155612-standin";
    }

    public static int nativeGetApiErrorCode() {
        return sErrorCode;
    }

    public static void nativeInitService(Context context) {
        sErrorCode = 0;
    }

    public static void nativeSetServiceMode(int mode) {
    }

    public static void nativeInitSetForegroundService(boolean foreground) {
    }

    public static void nativeInitSetLicenseData(String license) {
        sErrorCode = 13;
    }

    public static void nativeStartService() {
        sServiceStarted = true;
    }

    public static boolean nativeGlassesInit() {
        sGlassesInit = sServiceStarted && !"fail".equals(Control.setting("init", ""));
        sErrorCode = sGlassesInit ? 0 : 3;
        if (sGlassesInit && Control.getInstance().nativeGetGlassesStartupState() == 0) {
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                if (sGlassesInit && Control.callback() != null) {
                    Control.getInstance().set("startupState", 1);
                    Control.callback().onGlassesAction(32, 1, 0, System.nanoTime());
                }
            }).start();
        }
        return sGlassesInit;
    }

    public static void nativeGlassesDeInit() {
        sGlassesInit = false;
        Control.getInstance().reset();
    }

    public static boolean nativeGlassesPause() {
        sPaused = sGlassesInit;
        return sGlassesInit;
    }

    public static boolean nativeGlassesResume() {
        sPaused = false;
        return sGlassesInit;
    }

    public static boolean isPaused() {
        return sPaused;
    }

    public static void nativeStopService() {
        sServiceStarted = false;
    }

    public static void nativeDestroyService() {
    }

    public static void nativeStartDeviceLog() {
        sDeviceLog = true;
    }

    public static void nativeStopDeviceLog() {
        sDeviceLog = false;
    }

    public static boolean isDeviceLogOn() {
        return sDeviceLog;
    }

    public static void nativeForceQuitApps(int type) {
    }

    public static void nativeSetControllerTrackingConfig(String config) {
    }

    public static int nativeSetUserProfile(String json) {
        return sGlassesInit ? 0 : -1;
    }

    public static void nativeSetPropertyFlag(String key, int flag) {
        synchronized (sProperties) {
            sProperties.put(key, flag);
        }
    }

    public static Object nativeGetPropertyKeys() {
        synchronized (sProperties) {
            return sProperties.keySet().toArray(new String[0]);
        }
    }

    public static void nativeSetNativeLibraryPath(String path) {
    }

    public static boolean isGlassesInit() {
        return sGlassesInit;
    }
}
