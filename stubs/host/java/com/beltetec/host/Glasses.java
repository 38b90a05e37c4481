package com.beltetec.host;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.view.Display;
import android.view.DisplayInfo;

import com.beltetec.glasses.api.Control;
import com.beltetec.glassesdisplayplugevent.util.USBVendorProductID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * HOST STAND-IN: the device around the app. It plugs and unplugs stand-in glasses (their USB
 * devices and their display, with the ids the glasses report), tells the phone's battery level,
 * and lets the app's threads run.
 */
public class Glasses {
    private static final List<UsbDevice> sPlugged = new ArrayList<>();
    private static int sDisplayId = -1;
    private static int sType;
    private static Integer sLastMode;
    private static int sNextDevice = 1;
    /** Whether plugged glasses bring their display (an HDMI/DP display of 1920x1080). */
    public static boolean withDisplay = true;
    /** The size of the glasses' display after a 2D/3D mode switch. */
    public static int modeWidth = 3840;
    public static int modeHeight = 1080;

    /** Air-series glasses of the given type (2 to 11): one USB device, vendor 0x3318. */
    public static void plugAir(int glassesType, boolean withPermission) {
        for (Map.Entry<Integer, Integer> e : USBVendorProductID.sUSBPidMap.entrySet()) {
            if (e.getValue() == glassesType) {
                plugDisplay(glassesType);
                plug(withPermission, device(USBVendorProductID.AIR_SERIES_VID, e.getKey(), 1));
                return;
            }
        }
        throw new IllegalArgumentException("no Air glasses of type " + glassesType);
    }

    /** Ella glasses: MCU (HID), OV580 camera, audio and, if asked, the RGB camera. */
    public static void plugElla(boolean withRgb, boolean withPermission) {
        List<UsbDevice> parts = new ArrayList<>();
        parts.add(device(USBVendorProductID.USB_MCU_APP_B_VID, USBVendorProductID.USB_MCU_APP_B_PID, 2));
        parts.add(device(USBVendorProductID.USB_OV_VID, USBVendorProductID.USB_OV_PID, 3));
        parts.add(device(USBVendorProductID.USB_AUDIO_VID, USBVendorProductID.USB_AUDIO_PID, 2));
        if (withRgb) {
            parts.add(device(USBVendorProductID.USB_RGB_VID, USBVendorProductID.USB_RGB_PID, 1));
        }
        plugDisplay(1);
        plug(withPermission, parts.toArray(new UsbDevice[0]));
    }

    private static void plugDisplay(int glassesType) {
        sType = glassesType;
        sLastMode = null;
        if (withDisplay) {
            addDisplay(glassesType, 1920, 1080);
        }
    }

    /** The glasses take the mode the SDK sets: their display comes back in the new size. */
    private static void followModeSwitch() {
        Integer mode = Control.getInstance().value("mode2D3D");
        if (mode == null) {
            mode = Control.getInstance().value("edid");
        }
        if (mode != null && !mode.equals(sLastMode) && sDisplayId >= 0) {
            sLastMode = mode;
            removeDisplay();
            addDisplay(sType, modeWidth, modeHeight);
        }
    }

    public static void plug(boolean withPermission, UsbDevice... devices) {
        UsbManager usb = usbManager();
        // the glasses' parts come up together, then the system announces each
        for (UsbDevice device : devices) {
            ((ShadowUsbSystem) Shadow.extract(usb)).addOrUpdateUsbDevice(device, withPermission);
            sPlugged.add(device);
        }
        // Only a broadcast goes out; Android also starts any activity whose USB device filter
        // matches the attached device.
        for (UsbDevice device : devices) {
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        }
    }

    public static void unplug() {
        for (UsbDevice device : new ArrayList<>(sPlugged)) {
            ((ShadowUsbSystem) Shadow.extract(usbManager())).removeUsbDevice(device);
            sPlugged.remove(device);
            broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        }
        removeDisplay();
    }

    /** The glasses' display as an HDMI/DP display, with the EDID ids of glasses of that type. */
    public static int addDisplay(int glassesType, int width, int height) {
        DisplayInfo info = new DisplayInfo(DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY));
        info.type = Display.TYPE_EXTERNAL;
        info.name = "HDMI Screen";
        info.uniqueId = "glasses:" + glassesType;
        info.flags = Display.FLAG_PRESENTATION;
        info.logicalWidth = info.appWidth = width;
        info.logicalHeight = info.appHeight = height;
        info.supportedModes = new Display.Mode[]{new Display.Mode(1, width, height, 60f)};
        info.modeId = info.defaultModeId = 1;
        String pid = null;
        for (Map.Entry<String, Integer> e : USBVendorProductID.sDisplayPidMap.entrySet()) {
            if (e.getValue() == glassesType) {
                pid = e.getKey();
            }
        }
        if (pid != null) {
            info.deviceProductInfo = new DeviceProductInfo("glasses", USBVendorProductID.sDisplayVid, pid,
                    2024, DeviceProductInfo.CONNECTION_TO_SINK_DIRECT);
        }
        try {
            Object global = Shadow.extract(DisplayManagerGlobal.getInstance());
            Method add = global.getClass().getDeclaredMethod("addDisplay", DisplayInfo.class);
            add.setAccessible(true);
            sDisplayId = (int) add.invoke(global, info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
        return sDisplayId;
    }

    public static void removeDisplay() {
        if (sDisplayId >= 0) {
            ShadowDisplayManager.removeDisplay(sDisplayId);
            sDisplayId = -1;
        }
    }

    /** The phone's battery level, as the system's sticky battery broadcast tells it. */
    public static void phoneBattery(int level) {
        // Only EXTRA_LEVEL is set; Android's sticky battery intent also carries EXTRA_SCALE,
        // status and plug state, so a reader of those gets its own default value.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    /**
     * Lets the main looper, the app's threads and the clock run until done holds, at most the time
     * given; the clock moves on with real time, as a phone's does.
     */
    public static boolean runUntil(BooleanSupplier done, Duration max) {
        long start = System.nanoTime();
        long ran = 0;
        while (ran < max.toNanos()) {
            long now = System.nanoTime() - start;
            ShadowLooper.idleMainLooper(now - ran, java.util.concurrent.TimeUnit.NANOSECONDS);
            ran = now;
            followModeSwitch();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    public static UsbDevice device(int vid, int pid, int interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 250);
        UsbInterface[] list = new UsbInterface[interfaces];
        for (int i = 0; i < interfaces; i++) {
            // Every interface has class 0xff and no endpoints, so code that looks up endpoints or
            // a standard class such as HID (3) or audio (1) finds none.
            list[i] = new UsbInterface(i, 0, "if" + i, 0xff, 0, 0);
            list[i].setEndpoints(new android.os.Parcelable[0]);
        }
        config.setInterfaces(list);
        String name = "/dev/bus/usb/001/" + String.format("%03d", sNextDevice++);
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "stand-in", "glasses", "1.0",
                new UsbConfiguration[]{config}, "SN" + name.hashCode(), false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + name.hashCode();
                    }
                });
    }
}
