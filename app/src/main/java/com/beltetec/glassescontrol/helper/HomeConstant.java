/*
 * Holds SPUtils keys for the home-screen mirror, OSD and UVC switches.
 */
package com.beltetec.glassescontrol.helper;

public class HomeConstant {

    public static final String mirror_switch = "mirror_switch";
    public static final String osd_switch = "osd_switch";
    public static final String uvc_switch = "uvc_switch";

}
