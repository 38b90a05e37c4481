/*
 * Holds fixed USB vendor and product ids plus two lookup tables that turn a product id into an
 * integer glasses type. sUSBPidMap is keyed by numeric USB product id and sDisplayPidMap by a
 * display product id held as a decimal string. Both tables are built once in double-brace
 * initializers; the references are final, but the HashMaps themselves stay mutable.
 */
package com.beltetec.glassesdisplayplugevent.util;

import java.util.HashMap;
import java.util.Map;

public class USBVendorProductID {
    public static final int USB_OV_VID = 0x5A9;
    public static final int USB_OV_PID = 0x680;

    public static final int USB_RGB_VID1 = 0x3318;
    /**
     * USB_RGB_PID1 and USB_RGB_PID share the value 0x909, so only the vendor id tells these two
     * devices apart.
     */
    public static final int USB_RGB_PID1 = 0x909;

    public static final int USB_RGB_VID = 0x817;

    public static final int USB_RGB_PID = 0x909;
    public static final int USB_RGB_PID2 = 0x910;

    public static final int USB_MCU_BOOT_VID = 0x482;
    public static final int USB_MCU_BOOT_PID = 0x5740;
    public static final int USB_MCU_APP_B_VID = 0x486;
    public static final int USB_MCU_APP_B_PID = 0x573C;
    public static final int USB_MCU_APP_A_VID = 0x483;
    /**
     * The boot and app A entries share product id 0x5740 and differ only in vendor id, so a match
     * has to compare both ids.
     */
    public static final int USB_MCU_APP_A_PID = 0x5740;

    public static final int USB_AUDIO_VID = 0xBDA;
    public static final int USB_AUDIO_PID = 0x4B77;
    // USB pid -> glasses type
    public static final Map<Integer, Integer> sUSBPidMap = new HashMap<Integer, Integer>() {
        {
            // Each glasses type gets two consecutive product ids, and types run from 2 to 11. For
            // example, both 0x423 and 0x424 give 2, while an unlisted id makes get return null.
            put(0x423, 2);
            put(0x424, 2);

            put(0x431, 3);
            put(0x432, 3);

            put(0x427, 4);
            put(0x428, 4);

            put(0x425, 5);
            put(0x426, 5);

            put(0x43F, 10);
            put(0x440, 10);

            put(0x441, 11);
            put(0x442, 11);

            put(0x437, 7);
            put(0x438, 7);

            put(0x435, 6);
            put(0x436, 6);

            put(0x43D, 9);
            put(0x43E, 9);

            put(0x439, 8);
            put(0x43A, 8);

        }
    };
    public static final int VIDDA_VID = 0x109B;
    public static final int VIDDA_PID_BOOT = 0x6002;
    public static final int VIDDA_PID_APP = 0x6003;

    /**
     * Written in decimal, 13080 equals 0x3318, the same value as USB_RGB_VID1.
     */
    public static final int AIR_SERIES_VID = 13080;
    public static final String sDisplayVidOldLight = "NRL";
    public static final String sDisplayPidOldLight = "12594";
    public static final String sDisplayVid = "MRG";
    // display pid -> glasses type
    public static final Map<String, Integer> sDisplayPidMap = new HashMap<String, Integer>() {
        {
            // Keys match only exact decimal strings. Type 1 appears only in this table, and the
            // old-light pid "12594" gives 2.
            put("12593", 1);
            put(sDisplayPidOldLight, 2);
            put("12596", 4);
            put("12597", 3);
            put("12598", 5);
            put("16640", 6);
            put("16641", 7);
            put("16642", 9);
            put("12599", 10);
            put("12600", 11);
            put("16656", 8);
        }
    };

    public static final int FLORA_ERROR_VID = 21315;
    public static final int FLORA_ERROR_PID = 512;
    /**
     * Written in decimal, 62848 equals 0xF580, the value the name spells out.
     */
    public static final int USB_PID_F580 = 62848;
}
