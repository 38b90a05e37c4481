/*
 * Reads one android Display. getNrealDisplay matches the display's EDID product info against the
 * maker ids and the product id map in USBVendorProductID, and the size getters return the current
 * mode's physical pixels.
 */
package com.beltetec.glassesdisplayplugevent.display;

import android.hardware.display.DeviceProductInfo;
import android.view.Display;

import com.beltetec.glassesdisplayplugevent.util.USBVendorProductID;

/**
 * One display as the glasses code sees it: its size, whether it is an external (HDMI/DP)
 * display, and which glasses it belongs to, from the EDID maker and product ids.
 */
public class DisplayModel {
    private final Display mDisplay;

    public DisplayModel(Display display) {
        mDisplay = display;
    }

    /**
     * @return the glasses type of this display, or -1 when it belongs to no known glasses
     */
    public int getNrealDisplay() {
        // A display that reports no product info cannot be matched and gives -1.
        DeviceProductInfo info = mDisplay.getDeviceProductInfo();
        if (info == null) {
            return -1;
        }
        String vid = info.getManufacturerPnpId();
        // Either of the two maker ids is accepted. The product id then picks the type from the
        // map, and an id missing from the map also gives -1.
        if (!USBVendorProductID.sDisplayVid.equals(vid) && !USBVendorProductID.sDisplayVidOldLight.equals(vid)) {
            return -1;
        }
        Integer type = USBVendorProductID.sDisplayPidMap.get(info.getProductId());
        return type == null ? -1 : type;
    }

    public boolean isHdmi() {
        return mDisplay.getType() == Display.TYPE_EXTERNAL;
    }

    public int getWidth() {
        return mDisplay.getMode().getPhysicalWidth();
    }

    public int getHeight() {
        return mDisplay.getMode().getPhysicalHeight();
    }

    @Override
    public String toString() {
        // Calls getNrealDisplay, so logging a display repeats the product info lookup.
        return "DisplayModel{id=" + mDisplay.getDisplayId() + ", name=" + mDisplay.getName()
                + ", hdmi=" + isHdmi() + ", glassesType=" + getNrealDisplay()
                + ", " + getWidth() + "x" + getHeight() + '}';
    }
}
