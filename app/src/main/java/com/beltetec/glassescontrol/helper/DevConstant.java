package com.beltetec.glassescontrol.helper;

/**
 * Shared preference keys stored through SPUtils; renaming a value leaves earlier saved settings
 * unreachable.
 */
public class DevConstant {

    // 保存当前 MR APP的包名
    public static final String SAVE_MR_PKG_NAME = "SAVE_MR_PKG_NAME";

    // 是否需要删除版本更新时的Apk
    public static final String VERSION_UPDATE_DELETE = "VERSION_UPDATE_DELETE";

    //g 系列，是否打印眼镜内部的 log，默认false
    public static final String GLASSES_DEVICE_LOG = "GLASSES_DEVICE_LOG";

    // 是否跳过 ota ，默认true
    public static final String OTA_SKIP = "OTA_SKIP";

    /**
     * goToSDK recognises only 60, 72 and 90 here.
     */
    public static final String REFRESH_RATE = "REFRESH_RATE";

}
