/*
 * Classifies USB devices as GlassesType codes by their vendor and product ids. Each device goes
 * through isElla first, then isAir, which falls back to one fixed id pair and then to
 * isCustomGlasses, and the first result other than NO_GLASSES wins. The methods that scan attached
 * devices get UsbManager through the GlassesInitSetting context, so that context must already be
 * set. isOtherXREALGlasses and checkBootUsb use the same device scan but apply other match rules.
 */
package com.beltetec.glassesdisplayplugevent.helper;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.util.USBVendorProductID;
import com.beltetec.logcontrol.LogControl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GlassesTypeUtil {
    public static final String TAG = GlassesTypeUtil.class.getSimpleName();

    /**
     * checkGlassesType of all attached usb devices
     */
    public static int checkGlassesType() {
        // NO_GLASSES is returned when there is no UsbManager, when the device list is empty, or
        // when no device matches.
        int curGlassesType = GlassesType.NO_GLASSES;
        Context context = GlassesInitSetting.getInstance().getContext();
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            LogControl.d(TAG, "checkGlassesType:size mUsbManager == null");
            return curGlassesType;
        }
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        LogControl.d(TAG, "checkGlassesType deviceList:size= " + deviceList.size());
        if (deviceList.size() == 0) {
            return curGlassesType;
        }

        // HashMap iteration order is unspecified, so when several recognised devices are attached,
        // which type is returned is not defined.
        for (UsbDevice usbDevice : deviceList.values()) {
            if (usbDevice == null) {
                continue;
            }

            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            LogControl.d(TAG, "checkGlassesType: vendorId = "+vendorId +" ,productId= "+ productId);
            // The Ella check runs first, so a device that matches both checks reports GLASSES_1.
            curGlassesType = isElla(usbDevice);
            if (curGlassesType != GlassesType.NO_GLASSES) {
                LogControl.d("find ella glasses. type=", curGlassesType);
                return curGlassesType;
            }
            curGlassesType = isAir(usbDevice);
            if (curGlassesType != GlassesType.NO_GLASSES) {
                LogControl.d("find air glasses. type=", curGlassesType);
                return curGlassesType;
            }

        }
        return curGlassesType;
    }

    /**
     * check single usbDevice type
     */
    public static int checkGlassesType(UsbDevice usbDevice) {
        int curGlassesType = GlassesType.NO_GLASSES;
        if (usbDevice == null) {
            return curGlassesType;
        }
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        LogControl.d(TAG, "checkGlassesType: vendorId = "+vendorId +" ,productId= "+ productId);
        curGlassesType = isElla(usbDevice);
        if (curGlassesType != GlassesType.NO_GLASSES) {
            LogControl.d("find ella glasses.");
            return curGlassesType;
        }
        curGlassesType = isAir(usbDevice);
        if (curGlassesType != GlassesType.NO_GLASSES) {
            LogControl.d("find air glasses.");
            return curGlassesType;
        }
        return curGlassesType;
    }

    /**
     * Vendor must be 0x483, 0x486 or 0x482 and product 0x5740 or 0x573c: vendor 0x486 with product
     * 0x573c gives GLASSES_1, while vendor 0x483 with product 0x1234 gives NO_GLASSES.
     */
    private static int isElla(UsbDevice device) {
        int vendorID = device.getVendorId();
        int productID = device.getProductId();
        boolean result =
                (vendorID == 0x483 || vendorID == 0x486 || vendorID == 0x482)
                        && (productID == 0x5740 || productID == 0x573c);
        if (result) {
            return GlassesType.GLASSES_1;
        } else {
            return GlassesType.NO_GLASSES;
        }
    }

    /**
     * @param device usb设备
     * @return 眼镜类型, 未识别时返回 NO_GLASSES
     */
    private static int isAir(UsbDevice device) {
        int vendorID = device.getVendorId();
        int productID = device.getProductId();
        boolean result = vendorID == USBVendorProductID.AIR_SERIES_VID;
        if (result) {
            // The product id is boxed for the map lookup, and a product that is not in the map
            // gives null.
            Integer glassesTypeValue = USBVendorProductID.sUSBPidMap.get(productID);
            LogControl.d(TAG, "isAir: vendorId=" + vendorID + " ,productId=" +productID +
                     " ,result=" + result+" ,glassesTypeValue="+glassesTypeValue);
            // Both null and a stored 0 count as unmapped, and the code then falls through to the
            // fixed pair and the custom check.
            if (glassesTypeValue != null && glassesTypeValue !=0) {
                return glassesTypeValue;
            }
        }
        // This vendor/product pair maps to GLASSES_5 whatever the map holds, and it is checked for
        // any vendor that gets this far.
        if (512 == productID && 21315 == vendorID) {
            return GlassesType.GLASSES_5;
        }
        return isCustomGlasses(vendorID, productID);
    }

    /**
     * 自定义VID、PID
     *
     * @param vendorID  vid
     * @param productID pid
     */
    public static int isCustomGlasses(int vendorID, int productID) {
        int type = GlassesType.NO_GLASSES;
        // Product 0x6003 counts only with vendor 0x109b, but 0x6002 counts with any vendor: vendor
        // 0x1234 with product 0x6002 gives 1002, while the same vendor with 0x6003 gives
        // NO_GLASSES.
        if (0x109b == vendorID && 0x6003 == productID) {
            type = GlassesType.GLASSES_1002;
        } else if (0x6002 == productID) {
            type = GlassesType.GLASSES_1002;
        }
        return type;
    }

    /**
     * Returns true only when no attached device was classified but some device still has
     * AIR_SERIES_VID, for example that vendor with a product missing from the map that also fails
     * the fixed-pair and custom checks.
     */
    public static boolean isOtherXREALGlasses() {
        int type = checkGlassesType();
        // A recognised device means the result is false, and the second device scan is skipped.
        if (type != GlassesType.NO_GLASSES) {
            return false;
        }
        Context context = GlassesInitSetting.getInstance().getContext();
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            LogControl.d(TAG, "checkGlassesType:size mUsbManager == null");
            return false;
        }
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        LogControl.d(TAG, "checkGlassesType deviceList:size= " + deviceList.size());
        if (deviceList.isEmpty()) {
            return false;
        }
        for (UsbDevice usbDevice : deviceList.values()) {
            if (usbDevice == null) {
                continue;
            }
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            LogControl.d(TAG, "checkGlassesType: vendorId = "+vendorId +" ,productId= "+ productId);
            if (vendorId == USBVendorProductID.AIR_SERIES_VID) {
                return true;
            }
        }
        return false;
    }

    /**
     * check whether a boot usb device is attached
     */
    public static boolean checkBootUsb() {
        // Default product ids for the boot check, which compares product ids only and ignores the
        // vendor.
        List<Integer> list = Arrays.asList(0x43F, 0x441);
        return checkBootUsb(list);
    }

    /**
     * check whether a usb device with one of the given product ids is attached
     */
    public static boolean checkBootUsb(List<Integer> list) {
        LogControl.d(" checkBootUsb:list size=", String.valueOf(list));
        if (list == null || list.isEmpty()) {
            return false;
        }
        Context context = GlassesInitSetting.getInstance().getContext();
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            LogControl.d(TAG, "checkGlassesType:size mUsbManager == null");
            return false;
        }
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        LogControl.d(TAG, "checkGlassesType deviceList:size= " + deviceList.size());
        if (deviceList.isEmpty()) {
            return false;
        }
        for (UsbDevice usbDevice : deviceList.values()) {
            if (usbDevice == null) {
                continue;
            }
            int productId = usbDevice.getProductId();
            // The product id is autoboxed, and Integer.equals compares by value, so a match works
            // with any Integer in the list.
            if (list.contains(productId)) {
                LogControl.d(" checkBootUsb:productId=", productId);
                return true;
            }
        }
        return false;
    }
}
