/*
 * Public facade that forwards every call unchanged to one OtaManagerWrap created from the given
 * Context. The wrapper is its only state. Return values, including int codes and null-or-empty
 * strings, pass back exactly as the wrapper produces them.
 */
package ai.nreal.glasses.control;

import android.content.Context;

public class OtaManager {
    /**
     * Assigned once in the constructor and never reassigned, so every call on one OtaManager
     * reaches the same wrapper instance.
     */
    private OtaManagerWrap mOtaManagerWrap;

    public OtaManager(Context context) {
        mOtaManagerWrap = new OtaManagerWrap(context);
    }

    public void init(int usb_vid) {
        mOtaManagerWrap.init(usb_vid);
    }

    /**
     * Package-private, unlike the other forwards, so only code in this package can reach the
     * wrapper's permission check.
     */
    int checkPermission(int pid, int uid, String permission) {
        return mOtaManagerWrap.checkPermission(pid, uid, permission);
    }

    public boolean checkServiceReady() {
        return mOtaManagerWrap.checkServiceReady();
    }

    public int getCameraStatus() {
        return mOtaManagerWrap.getCameraStatus();
    }

    public String getGlassSn(int glassesIndex) {
        return mOtaManagerWrap.getGlassSn(glassesIndex);
    }

    public int getOtaNum(String fw_glasses_firmware) {
        return mOtaManagerWrap.getOtaNum(fw_glasses_firmware);
    }

    public XrealGlassTypeInfo getSdkGlassType() {
        return mOtaManagerWrap.getSdkGlassType();
    }

    public String getSku() {
        return mOtaManagerWrap.getSku();
    }

    public UsbConfigList getUsbConfig() {
        return mOtaManagerWrap.getUsbConfig();
    }

    public boolean isNative() {
        return mOtaManagerWrap.isNative();
    }

    public String readDpVersion() {
        return mOtaManagerWrap.readDpVersion();
    }

    public String readFWVersion(int channelIndex) {
        return mOtaManagerWrap.readFWVersion(channelIndex);
    }

    /**
     * The field is not cleared here, so later calls still go to the same released wrapper.
     */
    public void release() {
        mOtaManagerWrap.release();
    }

    public int setGlassToBoot() {
        return mOtaManagerWrap.setGlassToBoot();
    }

    public int setUsbConfig(UsbConfigList configList) {
        return mOtaManagerWrap.setUsbConfig(configList);
    }

    /**
     * Both callbacks are handed over as given, so when and on which thread they fire is decided by
     * the wrapper.
     */
    public int startOta(String fullPath, boolean glassesDisconnect, OtaCallback otaCallback, IReportCallback iReportCallback) {
        return mOtaManagerWrap.startOta(fullPath, glassesDisconnect, otaCallback, iReportCallback);
    }
}
