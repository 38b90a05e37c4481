/*
 * Lazily created singleton around the system UsbManager that finds glasses devices, checks their
 * USB permission and asks the system for it. A device is found either as the first one with the
 * air series vendor id or by an exact vendor and product id pair, and each lookup funnels into the
 * UsbDevice overloads. A request stores its callback in mGrantedResultMap and sends a broadcast
 * PendingIntent aimed at UsbPermissionReceiver; notifyOnGrantedResult then hands the answer to the
 * stored callback. Because each request clears the map first, only the latest caller is waiting at
 * any time.
 */
package com.beltetec.nebula.controlmanager.control.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.util.USBVendorProductID;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.control.receiver.UsbPermissionReceiver;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UsbPermissionHelper {

    /**
     * Holds at most one entry, since the only put follows removeAll in requestPermission.
     */
    private final Map<UsbDevice, OnGrantedResult> mGrantedResultMap = new HashMap<>(8);
    private final UsbManager mUsbManager;
    private final Context mContext;
    private static volatile UsbPermissionHelper sInstance = null;

    /**
     * Context and UsbManager are read once here and fixed for the singleton's life; the
     * GlassesInitSetting context must be set before the first getInstance, or getSystemService is
     * called on null.
     */
    private UsbPermissionHelper() {
        mContext = GlassesInitSetting.getInstance().getContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a half-built
     * instance.
     */
    public static UsbPermissionHelper getInstance() {
        if (sInstance == null) {
            synchronized (UsbPermissionHelper.class) {
                if (sInstance == null) {
                    sInstance = new UsbPermissionHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Searches the connected air series glasses by vendor id.
     *
     * @return true if the device is found and has permission, otherwise false.
     */
    public boolean hasPermission() {
        LogControl.d();
        int typeGlasses = GlassesInitSetting.getInstance().checkGlassesType();
        // Glasses types of 1 or below are not treated as air series, so false is returned without
        // looking at devices.
        if (typeGlasses <= 1) {
            LogControl.d("hasPermission: current glass not air series.");
            return false;
        }
        if (mUsbManager == null) {
            LogControl.d("  mUsbManager is null.");
            return false;
        }
        UsbDevice tempDevice = null;
        HashMap<String, UsbDevice> stringUsbDeviceMap = mUsbManager.getDeviceList();
        Collection<UsbDevice> values = stringUsbDeviceMap.values();
        for (UsbDevice device : values) {
            int tempProductId = device.getProductId();
            int tempVendorId = device.getVendorId();
            // Only the vendor id is compared; the first air device in map order wins, and none
            // found leaves null, which the overload below turns into false.
            if (tempVendorId == USBVendorProductID.AIR_SERIES_VID) {
                tempDevice = device;
                break;
            }
        }
        return hasPermission(tempDevice);
    }

    /**
     * @param vendorID  vendorID
     * @param productID productID
     * @return true if the matching device is found and has permission, otherwise false.
     */
    public boolean hasPermission(int vendorID, int productID) {
        LogControl.d("vid:" + vendorID + "pid:" + productID);
        if (mUsbManager == null) {
            LogControl.d("  mUsbManager is null.");
            return false;
        }
        UsbDevice tempDevice = null;
        HashMap<String, UsbDevice> stringUsbDeviceMap = mUsbManager.getDeviceList();
        Collection<UsbDevice> values = stringUsbDeviceMap.values();
        for (UsbDevice device : values) {
            int tempProductId = device.getProductId();
            int tempVendorId = device.getVendorId();
            // Both ids must match exactly; the first such device in map order is used.
            if (tempProductId == productID
                    && tempVendorId == vendorID) {
                tempDevice = device;
                break;
            }
        }
        return hasPermission(tempDevice);
    }

    /**
     * @param usbDevice UsbDevice
     * @return true if the device has permission, otherwise false.
     */
    public boolean hasPermission(UsbDevice usbDevice) {
        LogControl.d();
        // A null device, such as a failed lookup, counts as no permission.
        if (usbDevice == null) {
            return false;
        }
        if (mUsbManager == null) {
            LogControl.d("  mUsbManager is null.");
            return false;
        }
        boolean hasPermission = mUsbManager.hasPermission(usbDevice);
        LogControl.d("hasPermission=" + hasPermission);
        return hasPermission;
    }

    /**
     * Searches the connected air series glasses by vendor id and requests its permission.
     *
     * @param onGrantedResult permission callback
     */
    public void requestPermission(UsbPermissionHelper.OnGrantedResult onGrantedResult) {
        LogControl.d();
        int typeGlasses = GlassesInitSetting.getInstance().checkGlassesType();
        // Failures call the callback at once, on the caller's thread, with false and a null
        // device.
        if (typeGlasses <= 1) {
            LogControl.d("requestPermission: current glass not air series.");
            onGrantedResult.onResult(false, null);
            return;
        }
        if (mUsbManager == null) {
            LogControl.d("  mUsbManager is null.");
            onGrantedResult.onResult(false, null);
            return;
        }
        UsbDevice tempDevice = null;
        HashMap<String, UsbDevice> stringUsbDeviceMap = mUsbManager.getDeviceList();
        Collection<UsbDevice> values = stringUsbDeviceMap.values();
        for (UsbDevice device : values) {
            int tempProductId = device.getProductId();
            int tempVendorId = device.getVendorId();
            if (tempVendorId == USBVendorProductID.AIR_SERIES_VID) {
                tempDevice = device;
                break;
            }
        }
        // A missing air device passes null on, and that overload reports false.
        requestPermission(tempDevice, onGrantedResult);
    }

    /**
     * @param vendorID      vendorID
     * @param productID     productID
     * @param onGrantedResult permission callback
     */
    public void requestPermission(int vendorID, int productID, UsbPermissionHelper.OnGrantedResult onGrantedResult) {
        LogControl.d("vid=" + vendorID + "pid=" + productID);
        if (mUsbManager == null) {
            LogControl.d("  mUsbManager is null.");
            onGrantedResult.onResult(false, null);
            return;
        }
        UsbDevice tempDevice = null;
        HashMap<String, UsbDevice> stringUsbDeviceMap = mUsbManager.getDeviceList();
        Collection<UsbDevice> values = stringUsbDeviceMap.values();
        for (UsbDevice device : values) {
            int tempProductId = device.getProductId();
            int tempVendorId = device.getVendorId();
            if (tempProductId == productID
                    && tempVendorId == vendorID) {
                tempDevice = device;
                break;
            }
        }
        requestPermission(tempDevice, onGrantedResult);
    }

    /**
     * request permission
     *
     * @param usbDevice       usb device.
     * @param onGrantedResult permission callback
     */
    public void requestPermission(UsbDevice usbDevice, UsbPermissionHelper.OnGrantedResult onGrantedResult) {
        // Clears any earlier callback first, even when this request fails, so a newer request
        // drops the older caller's pending answer.
        removeAll();
        if (usbDevice == null) {
            LogControl.d("requestPermission= usbDevice == null");
            // With a null device the callback gets null too; AbstractGlasses' handler then cancels
            // its retry and reports nothing.
            onGrantedResult.onResult(false, null);
            return;
        }
        if (mContext == null) {
            LogControl.d(" requestPermission= mContext == null");
            onGrantedResult.onResult(false, null);
            return;
        }
        // Registered before the system request so an answer can find it.
        mGrantedResultMap.put(usbDevice, onGrantedResult);
        int pid = usbDevice.getProductId();
        int vid = usbDevice.getVendorId();
        LogControl.d("requestPermission= usbDevice "
                , "vendorId=", vid
                , "productId=" + pid
        );
        int flag = 0;
        // From Android 12 a PendingIntent must state its mutability; mutable lets the system add
        // the device and grant result to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        }
        // One action per device model, e.g. vendor id 1234 and product id 5678 give BASE_ACTION
        // followed by 1234.5678.
        String action = BASE_ACTION + vid + "." + pid;
        LogControl.d("requestPermission= intentAction =", action);
        // Without FLAG_UPDATE_CURRENT, a repeat request with the same action reuses the existing
        // PendingIntent, and a different action gets its own.
        PendingIntent intent = PendingIntent.getBroadcast(mContext
                , 0
                , new Intent().setAction(action).setClass(mContext, UsbPermissionReceiver.class)
                , flag
        );
        mUsbManager.requestPermission(usbDevice, intent);
    }

    private static final String BASE_ACTION = "ai.nreal.vid.pid.";

    private void removeOnGrantedResult(UsbDevice usbDevice) {
        mGrantedResultMap.remove(usbDevice);
    }

    /**
     * Drops every pending callback; requestPermission calls it first.
     */
    public void removeAll() {
        mGrantedResultMap.clear();
    }

    /**
     * Notifies the registered callbacks of the permission result.
     *
     * @param granted whether the permission was granted
     */
    public void notifyOnGrantedResult(boolean granted, UsbDevice usbDevice) {
        LogControl.d("usb permission granted=" + granted
                , "map size=" + mGrantedResultMap.size()
        );
        // Each stored callback gets the result and device, then the entry for that device is
        // removed; with at most one entry this runs at most one callback.
        Collection<OnGrantedResult> values = mGrantedResultMap.values();
        for (OnGrantedResult grantedResult : values) {
            grantedResult.onResult(granted, usbDevice);
            removeOnGrantedResult(usbDevice);
        }
    }

    /**
     * Requests that fail before reaching the system answer with false and a null device.
     */
    public interface OnGrantedResult {
        void onResult(boolean granted, UsbDevice usbDevice);
    }
}
