/*
 * Turns USB attach and detach broadcasts into callbacks for registered listeners. init stores the
 * UsbManager. In the package's main process it registers nothing here, and in any other process it
 * registers a UsbAttachDetachReceiver once, guarded by isRegister. onReceive classifies the device
 * with GlassesTypeUtil. Recognised glasses notify mIUsbPlugEvents, and unrecognised devices notify
 * only mAllIUsbPlugEvents. All callbacks are posted to the main thread through
 * GlassesThreadHelper.postMain.
 */
package com.beltetec.glassesdisplayplugevent.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.beltetec.glassesdisplayplugevent.IGlassesEvent;
import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.glassesdisplayplugevent.helper.GlassesType;
import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;
import com.beltetec.glassesdisplayplugevent.receiver.UsbAttachDetachReceiver;
import com.beltetec.logcontrol.LogControl;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UsbAttachDetachHelper {
    private UsbManager mUsbManager;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile UsbAttachDetachHelper sInstance = null;
    /**
     * Copy-on-write sets let listeners register or unregister while a posted main-thread loop is
     * iterating, and adding the same listener twice has no effect.
     */
    private final Set<IGlassesEvent.IUsbPlugEvent> mIUsbPlugEvents = new CopyOnWriteArraySet<>();
    private final Set<IGlassesEvent.IUsbPlugEvent> mAllIUsbPlugEvents = new CopyOnWriteArraySet<>();
    private boolean isRegister = false;

    private UsbAttachDetachHelper() {

    }

    public static UsbAttachDetachHelper getInstance() {
        if (sInstance == null) {
            synchronized (UsbAttachDetachHelper.class) {
                if (sInstance == null) {
                    sInstance = new UsbAttachDetachHelper();
                }
            }
        }
        return sInstance;
    }

    public boolean isRegister() {
        return isRegister;
    }

    public void setRegister(boolean register) {
        LogControl.d("register=" + register);
        isRegister = register;
    }

    public static void init(Context context) {
        LogControl.d("init");
        // The manager is stored before the process check, so the main process has it too, and the
        // recognised-detach path in onReceive depends on it.
        getInstance().mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        String packageName = context.getPackageName();
        String processName = Application.getProcessName();
        LogControl.d("packageName=" + packageName, "processName=" + processName);
        // The default main process is named after the package, so a match means the manifest
        // receiver is expected to deliver the broadcasts.
        if (processName.equals(packageName)) {
            LogControl.d("主进程时,使用静态注册广播");
            return;
        }
        LogControl.d("当前非主进程,使用动态注册广播");
        // The flag stops a second init call in the same process from registering a second
        // receiver.
        if (getInstance().isRegister()) {
            LogControl.d("hasRegister true, not again.");
            return;
        }
        getInstance().setRegister(true);
        // The overload with a flag exists from API 33 onward, and older levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //适配android 13
            context.registerReceiver(new UsbAttachDetachReceiver(),
                    UsbAttachDetachReceiver.getFilter(), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(new UsbAttachDetachReceiver(), UsbAttachDetachReceiver.getFilter());
        }
    }

    public void onReceive(Intent intent) {
        LogControl.d(intent.getAction());
        // Actions other than attach and detach fall through and do nothing.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                LogControl.d("glassReceiver: plug in  usbDevice == null");
                return;
            }
            int productID = usbDevice.getProductId();
            int vendorID = usbDevice.getVendorId();
            // The single-device overload classifies the device from the intent without querying
            // the device list.
            int glassesType = GlassesTypeUtil.checkGlassesType(usbDevice);
            LogControl.d("glassReceiver: plug in = vendorID=" + vendorID, "productID= " + productID);
            LogControl.d("glassReceiver: plug in = glassesType=" + glassesType);
            LogControl.d("mIUsbPlugEvents size=" + mIUsbPlugEvents.size(),
                    " mAllIUsbPlugEvents size=" + mAllIUsbPlugEvents.size());
            // An unknown device sends onPlugIn(NO_GLASSES), which is -1, only to the all-event
            // listeners, and regular listeners get nothing.
            if (glassesType == GlassesType.NO_GLASSES) {
                if (!mAllIUsbPlugEvents.isEmpty()) {
                    GlassesThreadHelper.postMain(() -> {
                        for (IGlassesEvent.IUsbPlugEvent iUsbPlugEvent : mAllIUsbPlugEvents) {
                            if (iUsbPlugEvent != null) {
                                iUsbPlugEvent.onPlugIn(glassesType);
                            }
                        }
                    });
                }
                return;
            }
            LogControl.d("plug in  callback. ");
            GlassesThreadHelper.postMain(() -> {
                for (IGlassesEvent.IUsbPlugEvent iUsbPlugEvent : mIUsbPlugEvents) {
                    if (iUsbPlugEvent != null) {
                        iUsbPlugEvent.onPlugIn(glassesType);
                    }
                }
            });
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                LogControl.d("glassReceiver: plug out  usbDevice == null");
                return;
            }
            int productID = usbDevice.getProductId();
            int vendorID = usbDevice.getVendorId();
            int glassesType = GlassesTypeUtil.checkGlassesType(usbDevice);
            LogControl.d("glassReceiver:  plug out  = vendorID=" + vendorID, "productID= " + productID);
            LogControl.d("mIUsbPlugEvents size=" + mIUsbPlugEvents.size(),
                    " mAllIUsbPlugEvents size=" + mAllIUsbPlugEvents.size());
            // An unknown device on detach sends onPlugOut only to the all-event listeners and
            // returns before the manager check.
            if (glassesType == GlassesType.NO_GLASSES) {
                LogControl.d("plug out unknown  glasses.");
                if (!mAllIUsbPlugEvents.isEmpty()) {
                    GlassesThreadHelper.postMain(() -> {
                        for (IGlassesEvent.IUsbPlugEvent iUsbPlugEvent : mAllIUsbPlugEvents) {
                            if (iUsbPlugEvent != null) {
                                iUsbPlugEvent.onPlugOut();
                            }
                        }
                    });
                }
                return;
            }
            // If init was never called, a recognised detach returns here and no listener is told.
            if (mUsbManager == null) {
                LogControl.d("mUsbManager is null.");
                return;
            }
            // The remaining device count is only logged and does not change whether the callback
            // is sent.
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            int size = deviceList.size();
            LogControl.d("onReceive: device size= " + size);
            LogControl.d("plug out  callback. ");
            GlassesThreadHelper.postMain(() -> {
                for (IGlassesEvent.IUsbPlugEvent iUsbPlugEvent : mIUsbPlugEvents) {
                    if (iUsbPlugEvent != null) {
                        iUsbPlugEvent.onPlugOut();
                    }
                }
            });
        }
    }

    /**
     * true puts the listener in the set that hears only about unrecognised devices, and false puts
     * it in the set for recognised glasses.
     */
    public void registerIUsbPlugEvent(boolean allUsbEvent, IGlassesEvent.IUsbPlugEvent iUsbPlugEvent) {
        LogControl.d("allUsbEvent=" + allUsbEvent, iUsbPlugEvent);
        if (allUsbEvent) {
            mAllIUsbPlugEvents.add(iUsbPlugEvent);
        } else {
            mIUsbPlugEvents.add(iUsbPlugEvent);
        }
    }

    public void unregisterIUsbPlugEvent(IGlassesEvent.IUsbPlugEvent iUsbPlugEvent) {
        LogControl.d(iUsbPlugEvent);
        // The listener is removed from both sets, so the caller need not remember which flag it
        // registered with.
        mIUsbPlugEvents.remove(iUsbPlugEvent);
        mAllIUsbPlugEvents.remove(iUsbPlugEvent);
    }
}
