/*
 * Ella model of the glasses, made of several USB devices sorted by vendor and product id into a
 * map of one device per type. Each startPolling run rebuilds the map, requests permission for the
 * first device lacking it and returns, relying on the base class to poll again after a grant. Once
 * every listed device has access, it connects or re-polls a second later depending on which types
 * are present.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

import android.hardware.usb.UsbDevice;

import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.glassesdisplayplugevent.util.USBVendorProductID;
import com.beltetec.logcontrol.LogControl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class EllaGlasses extends AbstractGlasses {

    /**
     * Map keys; getType returns only 0 to 4 or -1, so the map holds at most five entries.
     */
    private static final int TYPE_CONNECTION_AUDIO = 0;
    private static final int TYPE_CONNECTION_OV = 2;
    private static final int TYPE_CONNECTION_RGB = 1;
    private static final int TYPE_CONNECTION_HID = 3;
    private static final int TYPE_CONNECTION_TTY = 4;
    private static final int TYPE_CONNECTION_IMU = 5;
    private static final int TYPE_CONNECTION_GLASSES_CONFIG = 6;
    /**
     * One device per type, and the first device seen for a type wins. Unrecognised devices (-1)
     * are not kept, so they do not count as a type.
     */
    private final Map<Integer, UsbDevice> mUsbDeviceMap = new HashMap<>();

    public EllaGlasses(IPermissionResult permissionResult) {
        super(permissionResult);
    }

    @Override
    public void startPolling() {
        // Cleared each run, because a re-poll rebuilds the map from the current device list.
        mUsbDeviceMap.clear();
        if (mUsbManager == null) {
            LogControl.d(" mUsbManager is null");
            mIPermissionResult.onConnect(false);
            return;
        }
        //Polling device details
        HashMap<String, UsbDevice> stringUsbDeviceMap = mUsbManager.getDeviceList();
        LogControl.d("device size = " + stringUsbDeviceMap.size() + " thread= " + Thread.currentThread().getName());
        if (stringUsbDeviceMap.size() == 0) {
            if (mIPermissionResult != null) mIPermissionResult.onConnect(false);
            LogControl.d("device size = 0");
            return;
        }

        Collection<UsbDevice> values = stringUsbDeviceMap.values();
        for (UsbDevice usbDevice : values) {
            int type = getType(usbDevice);
            if (type != -1 && !mUsbDeviceMap.containsKey(type)) {
                mUsbDeviceMap.put(type, usbDevice);
            }
            // Permission is checked for every listed device, recognised or not, and only one
            // request is made per run; the loop restarts from scratch once the grant reposts
            // startPolling.
            if (!mUsbManager.hasPermission(usbDevice)) {
                requestPermission(usbDevice);
                return;
            } else {
                LogControl.d(" current " + getTypeString(type) + " Permission true");
            }
        }

        // Exactly three types without RGB connects, e.g. audio, OV and HID; three with RGB, such
        // as audio, OV and RGB, falls to the re-poll branch, and four or five types connect below.
        if (mUsbDeviceMap.size() == 3 && !mUsbDeviceMap.containsKey(TYPE_CONNECTION_RGB)) {
            LogControl.d(" devices  permission skip rgb to connect.");
            mIPermissionResult.onConnect(true);
        } else if (mUsbDeviceMap.size() < 4) {
            LogControl.d(" usb  granted size  " + mUsbDeviceMap.size() + " ,need to pollingDevices");
            // Polls again in a second on the glasses thread, so the parts still missing can
            // come up; an unplug ends it with no devices.
            GlassesThreadHelper.postDelayThread(this::startPolling, 1000);

        } else {
            LogControl.d(" devices  permission all success ，to connect.");
            mIPermissionResult.onConnect(true);
        }
    }

    /**
     * The first match wins; audio matches on vendor id alone after the OV test, so a device with
     * the audio vendor id failing that test counts as audio.
     */
    protected int getType(UsbDevice device) {
        int vid = device.getVendorId();
        int pid = device.getProductId();
        if (vid == USBVendorProductID.USB_OV_VID && (pid == USBVendorProductID.USB_OV_PID || pid == USBVendorProductID.USB_PID_F580)) {
            LogControl.d("getType： found OV device");
            return TYPE_CONNECTION_OV;
        } else if (vid == USBVendorProductID.USB_AUDIO_VID) {
            LogControl.d("getType： found AUDIO device");
            return TYPE_CONNECTION_AUDIO;
        } else if ((vid == USBVendorProductID.USB_RGB_VID && pid == USBVendorProductID.USB_RGB_PID)
                || (vid == USBVendorProductID.USB_RGB_VID1 && (pid == USBVendorProductID.USB_RGB_PID1 || pid == USBVendorProductID.USB_RGB_PID2))) {
            LogControl.d("getType： found RGB device");
            return TYPE_CONNECTION_RGB;
        } else if (vid == USBVendorProductID.USB_MCU_APP_B_VID && pid == USBVendorProductID.USB_MCU_APP_B_PID) {
            LogControl.d("getType： found LIGHT HID device");
            return TYPE_CONNECTION_HID;
        } else if (vid == USBVendorProductID.USB_MCU_APP_A_VID && pid == USBVendorProductID.USB_MCU_APP_A_PID) {
            LogControl.d("getType： found LIGHT TTY device");
            return TYPE_CONNECTION_TTY;
        }
        LogControl.d("getType： not found  device return -1");
        return -1;
    }


    /**
     * Null for -1 or any unlisted type; here it is only concatenated into a log line, printing as
     * null.
     */
    protected String getTypeString(int type) {
        String typeString = null;

        if (type == TYPE_CONNECTION_OV) {
            typeString = "Ella-ov";
        } else if (type == TYPE_CONNECTION_AUDIO) {
            typeString = "Ella-audio";
        } else if (type == TYPE_CONNECTION_RGB) {
            typeString = "Ella-rgb";
        } else if (type == TYPE_CONNECTION_HID) {
            typeString = "Ella-hid";
        } else if (type == TYPE_CONNECTION_TTY) {
            typeString = "Ella-tty";
        }
        return typeString;
    }
}
