/*
 * Wraps the glasses operations behind one object whose Context is fixed at construction. init
 * fetches the OTA engine into mOta, and getOtaNum, isNative and release all check that field
 * first, while startOta runs init itself when mOta is still null. The serial and firmware reads
 * bypass mOta and send fixed command codes with an empty argument over the glasses channel. The
 * camera, SKU, DP version, boot and USB function calls go straight to native methods.
 */
package ai.nreal.glasses.control;

import android.content.Context;

/**
 * Does the work behind OtaManager: updates go to the ota engine, serial and MCU version go through
 * the glasses command channel, and the other device reads are native calls into ota-lib.
 */
public class OtaManagerWrap {
    static {
        // Runs once, when the class is first used; if the library cannot be loaded, that first use
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("ota-lib");
    }

    private final Context mContext;
    private OtaOperations mOta;

    public OtaManagerWrap(Context context) {
        mContext = context;
    }

    public void init(int usb_vid) {
        GlassesLog.debug("Glasses.wrap", "init " + usb_vid);
        mOta = ota.getInstance(mContext);
    }

    /**
     * Reorders the arguments for Context.checkPermission, which returns PERMISSION_GRANTED (0) or
     * PERMISSION_DENIED (-1).
     */
    int checkPermission(int pid, int uid, String permission) {
        return mContext.checkPermission(permission, pid, uid);
    }

    public boolean checkServiceReady() {
        return nativeCheckServiceReady();
    }

    public int getCameraStatus() {
        return nativeGetCameraStatus();
    }

    public String getGlassSn(int glassesIndex) {
        return glasses.getInstance(mContext, api.mcuTtyMode).transfer(43, "");
    }

    public int getOtaNum(String fw_glasses_firmware) {
        return mOta == null ? -1 : mOta.getOtaNum(fw_glasses_firmware);
    }

    public XrealGlassTypeInfo getSdkGlassType() {
        return new XrealGlassTypeInfo();
    }

    public String getSku() {
        return nativeGetSku();
    }

    public UsbConfigList getUsbConfig() {
        // The native side returns the five switches as an array in the order mtp, ncm, ecm, uvc0,
        // enable, and setUsbConfig sends them back in that same order, so the two methods must
        // change together. A null array or one with fewer than five values gives null.
        int[] values = nativeGetUsbConfig();
        if (values == null || values.length < 5) {
            return null;
        }
        UsbConfigList config = new UsbConfigList();
        config.mtp = values[0];
        config.ncm = values[1];
        config.ecm = values[2];
        config.uvc0 = values[3];
        config.enable = values[4];
        return config;
    }

    public boolean isNative() {
        return mOta != null && mOta.isNative();
    }

    public String readDpVersion() {
        return nativeReadDpVersion();
    }

    public String readFWVersion(int channelIndex) {
        return glasses.getInstance(mContext, api.mcuTtyMode).transfer(17, "");
    }

    public void release() {
        if (mOta != null) {
            api.getInstance(mContext, null).release();
        }
    }

    public int setGlassToBoot() {
        return nativeSetGlassToBoot();
    }

    public int setUsbConfig(UsbConfigList configList) {
        return nativeSetUsbConfig(new int[]{configList.mtp, configList.ncm, configList.ecm,
                configList.uvc0, configList.enable});
    }

    public int startOta(String fullPath, boolean glassesDisconnect, OtaCallback otaCallback, IReportCallback iReportCallback) {
        if (mOta == null) {
            init(0);
        }
        return mOta.startOta(fullPath, glassesDisconnect, otaCallback, iReportCallback);
    }

    private native boolean nativeCheckServiceReady();

    private native int nativeGetCameraStatus();

    private native String nativeGetSku();

    private native int[] nativeGetUsbConfig();

    private native int nativeSetUsbConfig(int[] config);

    private native String nativeReadDpVersion();

    private native int nativeSetGlassToBoot();
}
