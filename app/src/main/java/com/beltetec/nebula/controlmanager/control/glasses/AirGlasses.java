/*
 * Air model of the glasses. startPolling reports failure when no USB devices are listed and picks
 * the first device that GlassesTypeUtil recognises as glasses. It then connects at once when
 * permission is already held, or asks for it, in which case the base class connects on grant.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.beltetec.glassesdisplayplugevent.helper.GlassesType;
import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;
import com.beltetec.glassesdisplayplugevent.util.USBVendorProductID;
import com.beltetec.logcontrol.LogControl;

import java.util.Collection;
import java.util.HashMap;

class AirGlasses extends AbstractGlasses {

    public AirGlasses(IPermissionResult modelPermission) {
        super(modelPermission);
    }

    @Override
    public void startPolling() {
        if (mUsbManager == null) {
            LogControl.d(" mUsbManager is null");
            mIPermissionResult.onConnect(false);
            return;
        }
        //Polling device details
        HashMap<String, UsbDevice> stringUsbDeviceMap = mUsbManager.getDeviceList();
        LogControl.d("device size = " + stringUsbDeviceMap.size() + " thread= " + Thread.currentThread().getName());
        // An empty device list ends the attempt with onConnect(false) rather than a re-poll.
        if (stringUsbDeviceMap.size() == 0) {
            if (mIPermissionResult != null) mIPermissionResult.onConnect(false);
            LogControl.d("device size = 0");
            return;
        }
        UsbDevice device = null;
        String hasBoot = "";
        Collection<UsbDevice> values = stringUsbDeviceMap.values();
        // If no device is recognised, the loop ends on the last device in map order and that
        // device still goes through the checks below.
        for (UsbDevice usbDevice : values) {
            device = usbDevice;
            // getTypeString labels every device, so the choice goes to the first device that is
            // recognised as glasses.
            hasBoot = getTypeString(device);
            if (GlassesTypeUtil.checkGlassesType(device) != GlassesType.NO_GLASSES) break;
        }
        LogControl.d(device);
        if (device == null) {
            LogControl.d("device is null.");
            return;
        }
        if (TextUtils.isEmpty(hasBoot)) {
            LogControl.d("device not air.");
            return;
        }
        // With access already held, the label from getTypeString is reported with true; otherwise
        // the grant path reports an empty label instead.
        boolean isPermission = mUsbManager.hasPermission(device);
        LogControl.d("to request  permission ,hasPermission= ", isPermission, " Or the camera permission is not turned on");
        if (isPermission) {
            mIPermissionResult.onUSBPermission(hasBoot, true);
            LogControl.d("Glasses air success  to connect");
            mIPermissionResult.onConnect(true);
        } else {
            requestPermission(device);
        }
    }

    /**
     * Labels a device by vendor id first, so any device with the air vendor id counts as air
     * glasses whatever its product id; the result is never empty or null.
     */
    private String getTypeString(UsbDevice device) {
        int vid = device.getVendorId();
        int pid = device.getProductId();
        if (vid == USBVendorProductID.AIR_SERIES_VID) {
            LogControl.d("found air device");
            return "air glasses";
        } else if (USBVendorProductID.FLORA_ERROR_PID == pid && USBVendorProductID.FLORA_ERROR_VID == vid) {
            return "flora error vid-pid";
        }
        return "other Custom Glasses.";
    }
}
