/*
 * Keeps one pair of glasses as a single instance, with a static callback that Startup calls.
 * Values sit in a synchronized map: a set stores under a key, and a get returns the stored value,
 * else the integer system property glasses.<key>, else the default. Most calls first go through
 * ready(), which mirrors Startup.sGlassesInit into Startup.sErrorCode: 0 when initialised,
 * otherwise 7, and the call then gives false, -1 or "". Display modes missing from glasses.modes
 * set code 9, and an out-of-range brightness sets code 2. Startup's deinit calls reset(), which
 * clears the map and the LED parameters.
 */
package com.beltetec.glasses.api;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the glasses SDK's Java control API (its native service can't be had here).
 * It holds one pair of glasses in memory: a value set is the value read back, versions and serials
 * come from system properties (glasses.*), and a refused call sets the API error code that
 * Startup.nativeGetApiErrorCode reports.
 */
public class Control {
    private static final Control sInstance = new Control();
    private static INRControlCallback sCallback;
    private final Map<String, Integer> mValues = new HashMap<>();
    private NRGlassesControlParams mLedRgb = new NRGlassesControlParams();

    public interface INRControlCallback {
        void onGlassesAction(int action_id, int ret, int value, long time_nanos);

        void onGlassesEvent(int category_id, int event_id, int value, int ret, int payload_size, byte[] payload_buff);

        void onClientCountChanged(int run_client_count, int pause_client_count);
    }

    public static class NRGlassesControlParams {
        public byte[] glasses_control_params = new byte[4];
    }

    public static Control getInstance() {
        return sInstance;
    }

    public static void setINRControlCallback(INRControlCallback callback) {
        sCallback = callback;
    }

    static INRControlCallback callback() {
        return sCallback;
    }

    static String setting(String name, String def) {
        return System.getProperty("glasses." + name, def);
    }

    static int intSetting(String name, int def) {
        return Integer.parseInt(setting(name, String.valueOf(def)));
    }

    void reset() {
        synchronized (mValues) {
            mValues.clear();
        }
        mLedRgb = new NRGlassesControlParams();
    }

    // a call on glasses that are not initialised is refused
    private boolean ready() {
        Startup.sErrorCode = Startup.sGlassesInit ? 0 : 7;
        return Startup.sGlassesInit;
    }

    boolean set(String key, int value) {
        if (!ready()) {
            return false;
        }
        synchronized (mValues) {
            mValues.put(key, value);
        }
        return true;
    }

    private int get(String key, int def) {
        if (!ready()) {
            return -1;
        }
        synchronized (mValues) {
            Integer value = mValues.get(key);
            return value == null ? intSetting(key, def) : value;
        }
    }

    private String read(String name, String def) {
        return ready() ? setting(name, def) : "";
    }

    // a display mode the glasses don't list in glasses.modes is refused
    private boolean setMode(String key, int mode) {
        for (String m : setting("modes", "1,2,3,4,5,6,7,8,9").split(",")) {
            if (m.trim().equals(String.valueOf(mode))) {
                return set(key, mode);
            }
        }
        Startup.sErrorCode = 9;
        return false;
    }

    public int nativeGetGlassesStartupState() {
        return get("startupState", 1);
    }

    public boolean nativeStartGlassesEventsReport(int flag) {
        return set("eventsReport", flag);
    }

    public boolean nativeSetDpCurrentEdid(int mode) {
        return setMode("edid", mode);
    }

    public int nativeGetDpCurrentEdid() {
        return get("edid", 3);
    }

    public boolean nativeSetDpInputModeEx(int mode, int param) {
        return set("dpInputMode", mode);
    }

    public boolean nativeSetDpInputMode(int mode) {
        return set("dpInputMode", mode);
    }

    public int nativeGetDpInputMode() {
        return get("dpInputMode", 0);
    }

    public boolean nativeSet2D3DMode(int mode) {
        return setMode("mode2D3D", mode);
    }

    public int nativeGet2D3DMode() {
        return get("mode2D3D", 3);
    }

    public String nativeGetGlassesRunStatus(int flag) {
        return ready() ? "{\"flag\":" + flag + ",\"startupState\":" + nativeGetGlassesStartupState() + "}" : "";
    }

    public String nativeGetGlassesID() {
        return read("id", "STANDIN-GLASSES-0001");
    }

    public String nativeGetCustomerSN() {
        return read("customerSN", "CSN0001");
    }

    public String nativeGetCustomerID() {
        return read("customerID", "CID0001");
    }

    public String nativeGetGlassesSNValue(int index) {
        return read("sn" + index, "SN" + index + "-0001");
    }

    public String nativeGetProductWrapBoxSN() {
        return read("boxSN", "BOX0001");
    }

    public int nativeGetActivatedState() {
        return get("activated", 1);
    }

    public boolean nativeSetPowerSaveEnable(int state) {
        return set("powerSave", state);
    }

    public boolean nativeSetSleepTime(int time) {
        return set("sleepTime", time);
    }

    public int nativeGetSleepTime() {
        return get("sleepTime", 0);
    }

    public boolean nativeSetPowerSaveSleepTimeLevel(int level) {
        return set("sleepLevel", level);
    }

    public int nativeGetPowerSaveSleepTimeLevel() {
        return get("sleepLevel", 0);
    }

    public boolean nativeSetRgbCameraState(int state) {
        return set("rgbCamera", state);
    }

    public int nativeGetRgbCameraPluginState() {
        return get("rgbCamera", 1);
    }

    public long nativeGetSupportedDisplayModeMask() {
        return get("modeMask", 14);
    }

    public int nativeGetDisplayBrightnessLevel() {
        return get("brightness", 3);
    }

    public boolean nativeSetDisplayBrightnessLevel(int level) {
        if (level < 0 || level >= nativeGetDisplayBrightnessLevelCount()) {
            Startup.sErrorCode = 2;
            return false;
        }
        return set("brightness", level);
    }

    public int nativeGetDisplayBrightnessLevelCount() {
        return get("brightnessCount", 8);
    }

    public String nativeGetGlassesSystemVersion() {
        return read("mcu", "05.5.08.059_20240228");
    }

    public String nativeGetGlassesSWVersion() {
        return read("sw", "11.2.18.0");
    }

    public String nativeGetDPFwVersion() {
        return read("dp", "02.4.00.018");
    }

    public String nativeGetGlassesDspVersion() {
        return read("dsp", "dsp_01_00_13");
    }

    public String nativeGetLutVersion() {
        return read("lut", "1.0.2");
    }

    public String nativeGetOsdVersion() {
        return read("osd", "2.1.0");
    }

    public boolean nativeToggleKey(int keyType, int keyFunction, int flag) {
        return set("key" + keyType + "_" + keyFunction, flag);
    }

    public boolean nativeSetDisplayScreenEnable(int flag, int flag2) {
        return set("screen", flag);
    }

    public boolean nativeSetDisplayDefaultResolution(int mode) {
        return set("defaultMode", mode);
    }

    public int nativeGetDisplayDefaultResolution() {
        return get("defaultMode", 0);
    }

    public boolean nativeSetDisplayColorCalibrationType(int type) {
        return set("colorCalibration", type);
    }

    public int nativeGetDisplayColorCalibrationType() {
        return get("colorCalibration", 0);
    }

    public boolean nativeSetProximityEnable(int flag) {
        return set("proximity", flag);
    }

    public int nativeIsProximityEnable() {
        return get("proximity", 1);
    }

    public int nativeGetProximityWearingState() {
        return get("wearing", 1);
    }

    public boolean nativeRebootGlasses() {
        return ready();
    }

    public boolean nativeRecenterGlasses() {
        return ready();
    }

    public boolean nativeSetLedRgbMode(NRGlassesControlParams params) {
        if (!ready()) {
            return false;
        }
        mLedRgb = params;
        return true;
    }

    public NRGlassesControlParams nativeGetLedRgbMode() {
        return ready() ? mLedRgb : new NRGlassesControlParams();
    }

    public boolean nativeSetEcLevel(int level) {
        return set("ecLevel", level);
    }

    public int nativeGetEcLevel() {
        return get("ecLevel", 0);
    }

    public int nativeGetEcLevelCount() {
        return get("ecLevelCount", 9);
    }

    public int nativeGetStorageMode() {
        return get("storage", 0);
    }

    public boolean nativeSetStorageMode(int mode) {
        return set("storage", mode);
    }

    public int nativeGetGlassesUltraWideEnable() {
        return get("ultraWide", 0);
    }

    public boolean nativeSetGlassesUltraWideEnable(int mode) {
        return set("ultraWide", mode);
    }

    public boolean nativeSetTemperatureStateProcessEnable(int state, int enable) {
        return set("temperature" + state, enable);
    }

    public int nativeGetTemperatureStateProcessEnable(int state) {
        return get("temperature" + state, 0);
    }

    public boolean nativeSetGlassesSceneMode(int mode) {
        return set("sceneMode", mode);
    }

    public boolean nativeSetGlassesSpaceMode(int mode) {
        return set("spaceMode", mode);
    }

    public boolean nativeSetZeroDofStableCtrl(NRGlassesControlParams params) {
        return set("zeroDof", params.glasses_control_params[0]);
    }

    public boolean nativeSetOledBrightnessLevelMap(NRGlassesControlParams params) {
        return set("oledMap", params.glasses_control_params[0]);
    }

    /** Read back what the glasses were last set to, for a run to check. */
    public Integer value(String key) {
        synchronized (mValues) {
            return mValues.get(key);
        }
    }
}
