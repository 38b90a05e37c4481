/*
 * Wraps the native glasses service behind one Java object. startSdk pings the glasses, then
 * initializes and starts the native service, then initializes the glasses with one retry. For
 * Ethernet-series glasses, or those for which isHSeriesGlasses10_11() is true, it may wait for a
 * dp-init signal from the Control action callback before reporting success. The isStartSdk flag is
 * set only in sdkSuccessConfig and cleared by stopSdk, and it gates most getters and setters,
 * which otherwise return -1, false, an empty string or an empty list. Most native calls are
 * followed by checkError, and several identity and firmware getters memoize non-empty results in a
 * CacheModel that startSdk replaces on each successful ping.
 */
package com.beltetec.glasses.servicesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.beltetec.glasses.api.Control;
import com.beltetec.glasses.api.Startup;
import com.beltetec.glasses.servicesdk.helper.OtaBean;
import com.beltetec.glasses.servicesdk.helper.OtaHelper;
import com.beltetec.glasses.servicesdk.helper.PingGSeriesHelper;
import com.beltetec.glasses.servicesdk.model.CacheModel;
import com.beltetec.glasses.servicesdk.model.NRUserProfile;
import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.logcontrol.LogControl;

import dalvik.system.BaseDexClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NRServiceControl {


    /**
     * Becomes true only in sdkSuccessConfig and false only in stopSdk. Because startSdk assigns
     * mCacheModel before sdkSuccessConfig can run, the cached getters never see a null cache once
     * they pass the isStartSdk guard.
     */
    private boolean isStartSdk = false;
    /**
     * Set by the native action handler when action 32 arrives with ret 1. startSdk reads it to
     * skip waiting when that signal has already come, and stopSdk resets it so a restart waits
     * again.
     */
    private boolean mDpInitStateGSeries = false;

    /**
     * Required length of the array given to setLedRgbMode, matching the four bytes copied into the
     * native params.
     */
    private static final int glasses_control_params_lens = 4;

    private String mLicense;
    private final Context mContext;
    private AbsNRCallback mAbsNRCallback;
    private ISDKErrorCode mISDKErrorCode;

    private int mode;
    private boolean isForeground;

    /**
     * Refreshed from GlassesInitSetting on each startSdk. It picks the EDID path in set2D3D and
     * get2D3D, the serial slot in getProductWrapBoxSN, the software-version call in getDpFw, and
     * the posted teardown in stopSdk.
     */
    private boolean isEthernetSeries;
    private CacheModel mCacheModel;

    /**
     * Kept so that sdkSuccessConfig, which may run later on the main thread from the dp-init path,
     * can report success to the caller of the latest startSdk.
     */
    private OnStartSDKCallback mStartSDKCallback;
    /**
     * One-shot continuation for the dp-init wait. It is cleared after it runs, and by stopSdk, so
     * a stopped start cannot complete later.
     */
    private OnDpInitCallback mOnDpInitCallback;

    /**
     * Runs the reachability wait in startSdk and receives the posted teardown for Ethernet-series
     * glasses.
     */
    private final PingGSeriesHelper mPingHelper;
    /**
     * The dp-init continuation is posted here, so in that path sdkSuccessConfig runs on the main
     * thread whatever thread delivered the native action.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface ISDKErrorCode {
        /**
         * startSdk 失败部分错误码异常
         *
         * @param code 错误码：
         *             1表示Glasses没有连接上Pc;
         *             2表示MCU初始化异常, 可以尝试重启;
         *             3表示glasses_init异常,可以尝试重拔插
         */
        void onErrorCode(int code);
    }

    /**
     * Only stored here. startSdk hands it to native code when it is non-empty, so it must be set
     * before startSdk to take effect.
     */
    public void setLicense(String license) {
        mLicense = license;
    }

    static {
        // Loads the native library when the class initializes, before any native method is invoked
        // from this class.
        System.loadLibrary("nr_service");
    }

    public NRServiceControl(Context context, AbsNRCallback iNRCallback) {
        this.mContext = context;
        mAbsNRCallback = iNRCallback;
        LogControl.d("sdkVersion=", Startup.nativeGetBRIREVIAVersion());
        mPingHelper = new PingGSeriesHelper();

        // Registers handlers through the static Control.setINRControlCallback. Each handler
        // forwards to mAbsNRCallback when it is present and otherwise only logs; the action
        // handler also drives the dp-init wait used by startSdk.
        Control.setINRControlCallback(new Control.INRControlCallback() {
            @Override
            public void onGlassesAction(int action_id, int ret, int value, long time_nanos) {
                if (mAbsNRCallback != null) {
                    mAbsNRCallback.onGlassesAction(action_id, ret, value, time_nanos);
                } else {
                    LogControl.d(action_id + "," + ret + "," + value + "," + time_nanos);
                }

                // G系列眼镜启动进度是通过该回调得知的
                if (action_id == 32 && ret == 1) {
                    LogControl.d(" G系列眼镜初始化结束 开始初始化SDK.");
                    // The flag is set before the post, so a startSdk that checks it afterwards
                    // goes straight to sdkSuccessConfig instead of registering a continuation.
                    mDpInitStateGSeries = true;
                    // The continuation is run and cleared on the main looper. If none is
                    // registered yet, the flag alone lets waitDpInitStateGSeries finish at once
                    // later.
                    mMainHandler.post(() -> {
                        if (mOnDpInitCallback != null) {
                            mOnDpInitCallback.onDpInitFinish();
                            // Runs once; a later action 32 finds nothing to run.
                            mOnDpInitCallback = null;
                        }
                    });
                }
            }

            @Override
            public void onGlassesEvent(int category_id, int event_id, int value, int ret, int payload_size, byte[] payload_buff) {
                if (mAbsNRCallback != null) {
                    mAbsNRCallback.onGlassesEvent(category_id, event_id, value, ret, payload_size, payload_buff);
                } else {
                    // Without a client callback the payload is logged as two uppercase hex digits
                    // per byte; for example, bytes 0x0A and 0xFF become "0AFF". Every byte of
                    // payload_buff is printed, whatever payload_size says.
                    StringBuilder finalDesc = new StringBuilder();
                    for (byte desc : payload_buff) {
                        String hex = String.format("%02X", desc);
                        finalDesc.append(hex);
                    }
                    LogControl.d(category_id + "," + event_id + "," + value + "," + ret + "," + payload_size, finalDesc.toString());
                }
            }

            @Override
            public void onClientCountChanged(int run_client_count, int pause_client_count) {
                LogControl.d("runCount:" + run_client_count + ",pauseCount:" + pause_client_count);
                if (mAbsNRCallback != null) {
                    mAbsNRCallback.onClientCountChanged(run_client_count, pause_client_count);
                }
            }
        });
    }

    private void checkError() {
        // Index 1 of a fresh stack trace is the method that called checkError(), so the log names
        // the public API method that just made the native call.
        final String preMethodName = new Throwable().getStackTrace()[1].getMethodName();
        checkError(preMethodName);
    }

    private void checkError(String preMethodName) {
        // A zero code produces neither a log nor a callback; any other code is logged with the
        // caller name and passed to onServiceMethodError.
        int errorCode = Startup.nativeGetApiErrorCode();
        if (errorCode != 0) {
            LogControl.d("preMethodName", preMethodName, "errorCode", errorCode);
            if (mAbsNRCallback != null) {
                mAbsNRCallback.onServiceMethodError(errorCode);
            }
        }
    }

    public boolean isStartSdk() {
        // Every guarded method calls this, so the logged caller name shows which API checked the
        // SDK state.
        final String preMethodName = new Throwable().getStackTrace()[1].getMethodName();
        LogControl.d("preMethodName", preMethodName, "isStartSdk", isStartSdk);
        return isStartSdk;
    }

    /**
     * add SDK error code
     *
     * @param mISDKErrorCodeListener SDK 相关错误码 暴露 给apK
     */
    public void addISDKErrorCode(ISDKErrorCode mISDKErrorCodeListener) {
        // Single listener slot: a later call replaces the earlier listener, and passing null makes
        // notifyErrorCode do nothing.
        mISDKErrorCode = mISDKErrorCodeListener;
    }

    private void notifyErrorCode(int code){
        if(mISDKErrorCode != null){
            mISDKErrorCode.onErrorCode(code);
        }
    }

    /**
     * @param isStartSdkResultCallback Default is Foreground.
     */
    public synchronized void startSdk(OnStartSDKCallback isStartSdkResultCallback) {
        // Foreground mode 1 with the foreground flag set, the same as startSdk(1, true, callback).
        startSdk(1, isStartSdkResultCallback);
    }

    /**
     * @param isStartSdkResultCallback Start Background sdk.
     */
    public synchronized void startBackgroundSdk(OnStartSDKCallback isStartSdkResultCallback) {
        // Mode 0 with the foreground flag cleared.
        startSdk(0, false, isStartSdkResultCallback);
    }

    /**
     * @param mode                     0 or 1, 后台或者前台模式
     * @param isStartSdkResultCallback sdk是否成功
     */
    public synchronized void startSdk(int mode, OnStartSDKCallback isStartSdkResultCallback) {
        startSdk(mode, true, isStartSdkResultCallback);
    }

    /**
     * Set server running mode, must be set before glass_init.
     *
     * @param mode                     0 or 1, 后台或者前台模式
     * @param isForeground             前后台模式开关
     * @param isStartSdkResultCallback sdk启动是否成功
     */
    public synchronized void startSdk(int mode, boolean isForeground, OnStartSDKCallback isStartSdkResultCallback) {

        LogControl.d("startSdk: mode=" + mode + " isForeground=" + isForeground, "isStartSdk=", isStartSdk);
        LogControl.d("sdkVersion=", Startup.nativeGetBRIREVIAVersion());
        // Stored before the ping so sdkSuccessConfig can reach the callback even when success is
        // reported later from the dp-init wait.
        this.mStartSDKCallback = isStartSdkResultCallback;
        // glassesType is only logged. The branches below depend on isEthernetSeries and the
        // H-series check.
        final int glassesType = GlassesInitSetting.getInstance().checkGlassesType();
        isEthernetSeries = GlassesInitSetting.getInstance().isEthernetSeriesGlasses();
        LogControl.d("glassesType=", glassesType, "isEthernetSeries=", isEthernetSeries);

        // Everything after this runs inside the ping result callback. startSdk can therefore
        // return before the SDK has started, and synchronized covers only this setup, not the
        // native sequence.
        mPingHelper.waitPingGlasses((isPingOk) -> {

            LogControl.d("ping result=" + isPingOk);
            // A failed ping reports false and error code 1, the ISDKErrorCode case for glasses not
            // connected.
            if (!isPingOk) {
                LogControl.d("startSdk: failed.");
                isStartSdkResultCallback.onStartSDKResult(false);
                notifyErrorCode(1);
                return;
            }

            // Init for server and glasses.
            Startup.nativeInitService(mContext);
            // Service mode and the foreground flag are set after nativeInitService and before
            // nativeStartService. If the native library lacks either entry point it throws
            // UnsatisfiedLinkError, which is logged and skipped so the start still proceeds.
            try {
                Startup.nativeSetServiceMode(mode);
            } catch (UnsatisfiedLinkError e) {
                LogControl.d("startSdk: not implementation found for void  nativeSetServiceMode ");
            }

            try {
                Startup.nativeInitSetForegroundService(isForeground);
            } catch (UnsatisfiedLinkError e) {
                LogControl.d("startSdk: not implementation found for void  nativeInitSetForegroundService ");
            }

            // Set license data
            if (!TextUtils.isEmpty(mLicense)) {
                Startup.nativeInitSetLicenseData(mLicense);
            } else {
                LogControl.d("the license is null");
            }
            // The service starts only after mode, foreground flag and license are configured, and
            // glasses init follows it.
            Startup.nativeStartService();

            // init glasses
            boolean init = Startup.nativeGlassesInit();
            LogControl.d("init=", init);

            // A fresh cache per start attempt drops IDs and firmware strings cached for earlier
            // glasses.
            mCacheModel = new CacheModel();

            // One retry: de-initialize, then initialize again. A second failure reports false with
            // error code 3.
            if (!init) {
                LogControl.d("startSdk: again init.");
                Startup.nativeGlassesDeInit();
                init = Startup.nativeGlassesInit();
            }

            if (init) {
                // Only Ethernet-series glasses, or glasses for which isHSeriesGlasses10_11() is
                // true, query the startup state; all others go straight to sdkSuccessConfig.
                if (isEthernetSeries || GlassesInitSetting.getInstance().isHSeriesGlasses10_11()) {
                    final int startupState = Control.getInstance().nativeGetGlassesStartupState();
                    checkError("nativeGetGlassesStartupState");
                    LogControl.d("startupState=", startupState, "mDpInitStateGSeries =" + mDpInitStateGSeries);
                    // State -1 reports false with error code 2. State 0 before the dp-init signal
                    // defers success to the continuation. Any other state, or 0 after the signal,
                    // succeeds now.
                    if (startupState == -1) {
                        LogControl.d("startSdk: failed.");
                        isStartSdkResultCallback.onStartSDKResult(false);
                        notifyErrorCode(2);
                        return;
                    }
                    if (startupState == 0 && !mDpInitStateGSeries) {
                        LogControl.d("wait dp init finish");
                        // Returning here leaves completion to sdkSuccessConfig, run either by
                        // waitDpInitStateGSeries or by the posted action handler once action 32
                        // arrives with ret 1.
                        waitDpInitStateGSeries(this::sdkSuccessConfig);
                        return;
                    }
                }

                sdkSuccessConfig();
            } else {
                LogControl.d("startSdk: failed.");
                isStartSdkResultCallback.onStartSDKResult(false);
                notifyErrorCode(3);
            }

        });
    }

    /**
     * Registers the continuation, then runs it at once if the signal already arrived. The slot is
     * cleared first so the main-thread handler cannot run it a second time.
     */
    private void waitDpInitStateGSeries(OnDpInitCallback callback) {
        LogControl.d("mDpInitStateGSeries= " + mDpInitStateGSeries);
        mOnDpInitCallback = callback;
        if (mDpInitStateGSeries) {
            mOnDpInitCallback = null;
            callback.onDpInitFinish();
        }
    }

    private void sdkSuccessConfig() {
        LogControl.d();
        // Set before the library path and the callback, so calls made from inside onStartSDKResult
        // pass the isStartSdk guard.
        isStartSdk = true;
        // Asks the app's class loader where libnr_service.so lives and strips the file name to
        // pass its directory to native code; for example, .../lib/arm64/libnr_service.so becomes
        // .../lib/arm64/. Nothing is sent when the loader returns no path.
        final String nrServicePath = ((BaseDexClassLoader) mContext.getClassLoader()).findLibrary("nr_service");
        LogControl.e(" nrServicePath=" + nrServicePath);
        if (!TextUtils.isEmpty(nrServicePath)) {
            String libraryPath = nrServicePath.replace("libnr_service.so", "");
            LogControl.e("library_nr_api parent =" + libraryPath);
            Startup.nativeSetNativeLibraryPath(libraryPath);
        }
        LogControl.d("startSdk: success.");
        mStartSDKCallback.onStartSDKResult(true);
    }

    public void startGlassesEventsReport() {
        Control.getInstance().nativeStartGlassesEventsReport(0);
        checkError("nativeStartPropertyEventsReport");
    }

    public void stopSdk() {
        LogControl.d("stopSdk: start.");

        // Flags and the pending continuation are cleared synchronously, so guarded methods return
        // their defaults at once even while teardown is still pending.
        mDpInitStateGSeries = false;
        mOnDpInitCallback = null;
        isStartSdk = false;

        if (isEthernetSeries) {
            // For Ethernet-series glasses the teardown is handed to mPingHelper.post instead of
            // running inline on the caller's thread.
            mPingHelper.post(this::realStopSdk);
        } else {
            realStopSdk();
        }
    }

    private void realStopSdk() {
        // Teardown reverses startup: stop the device log and force-quit apps in modes 1 and 2,
        // then de-initialize the glasses, stop the service and destroy it.
        Startup.nativeStopDeviceLog();
        forceQuitApps(1);
        forceQuitApps(2);

        Startup.nativeGlassesDeInit();
        Startup.nativeStopService();
        Startup.nativeDestroyService();
        LogControl.d("stopSdk: end.");
    }

    public boolean set2D3D(int mode) {
        if (!isStartSdk()) {
            return false;
        }

        boolean ret;
        // Ethernet-series glasses switch by EDID and then set the DP input mode. Modes 5 to 8
        // count as 3D and send input mode 1, and anything else sends 0; for example, mode 6 gives
        // inputMode 1. Other glasses use nativeSet2D3DMode directly.
        if (isEthernetSeries) {
            ret = Control.getInstance().nativeSetDpCurrentEdid(mode);
            if (ret) {
                final boolean is3D = mode == 5 ||
                        mode == 6 ||
                        mode == 7 ||
                        mode == 8;

                int inputMode = is3D ? 1 : 0;
                // The input-mode result is only logged; the return value reflects the EDID call
                // alone.
                boolean dpInputModeEx = Control.getInstance().nativeSetDpInputModeEx(inputMode, 0);
                checkError("nativeSetDpInputModeEx");
                LogControl.d("dpInputModeEx", dpInputModeEx, "is3D", is3D);
            }
            LogControl.d("state", mode, "nativeSetDpCurrentEdid result", ret);
        } else {
            ret = Control.getInstance().nativeSet2D3DMode(mode);
            LogControl.d("state", mode, "nativeSet2D3DMode result", ret);
        }

        // Here the error code is read only when the switch failed, unlike most methods below,
        // which always call checkError.
        if (!ret) {
            checkError();
        }

        return ret;
    }

    public int get2D3D() {
        if (!isStartSdk()) {
            return -1;
        }
        final int ret;
        // The value is an EDID on Ethernet-series glasses and a 2D/3D mode on others, matching the
        // branch taken in set2D3D.
        if (isEthernetSeries) {
            ret = Control.getInstance().nativeGetDpCurrentEdid();
            LogControl.d("nativeGetDpCurrentEdid result", ret);
        } else {
            ret = Control.getInstance().nativeGet2D3DMode();
            LogControl.d("nativeGet2D3DMode result", ret);
        }
        checkError();
        return ret;
    }

    public boolean setDpInputMode(int mode) {
        if (!isStartSdk()) {
            return false;
        }
        boolean ret = Control.getInstance().nativeSetDpInputMode(mode);
        LogControl.d("mode", mode, "nativeSetDpInputMode result", ret);
        checkError();
        return ret;
    }

    public int getDpInputMode() {
        if (!isStartSdk()) {
            return -1;
        }
        int ret = Control.getInstance().nativeGetDpInputMode();
        checkError();
        LogControl.d("nativeGetDpInputMode result", ret);
        return ret;
    }


    public boolean onNRPause() {
        if (!isStartSdk()) {
            return false;
        }
        // Pause and resume go through Startup with no checkError, and the native boolean is
        // returned as it is.
        boolean glassesControlPause = Startup.nativeGlassesPause();
        LogControl.d("glassesControlPause", glassesControlPause);
        return glassesControlPause;
    }

    public boolean onNRResume() {
        if (!isStartSdk()) {
            return false;
        }
        boolean glassesControlResume = Startup.nativeGlassesResume();
        LogControl.d("glassesControlResume", glassesControlResume);
        return glassesControlResume;
    }

    /**
     * Not guarded by isStartSdk, so realStopSdk can call it after stopSdk has cleared the flag.
     */
    public void forceQuitApps(int mode) {
        LogControl.d("type", mode);
        Startup.nativeForceQuitApps(mode);
    }

    public void setControllerTrackingConfig(String params) {
        LogControl.d("config", params);
        // Unguarded; the config string goes straight to native code.
        Startup.nativeSetControllerTrackingConfig(params);
    }


    public String getGlassesRunStatus(int event_flag) {
        if (!isStartSdk()) {
            return "";
        }
        String ret = Control.getInstance().nativeGetGlassesRunStatus(event_flag);
        LogControl.d("flag=", event_flag, "result=", ret);
        checkError();
        return ret;
    }

    public String getGlassesID() {
        if (!isStartSdk()) {
            return "";
        }
        // Cached getters work the same way: a non-empty cached value skips the native call. An
        // empty result is stored but still counts as uncached, so the next call queries native
        // code again.
        if (!TextUtils.isEmpty(mCacheModel.glassesID)) {
            LogControl.d("mCacheModel.glassesID=", mCacheModel.glassesID);
            return mCacheModel.glassesID;
        }

        String ret = Control.getInstance().nativeGetGlassesID();
        mCacheModel.glassesID = ret;
        LogControl.d("result=", ret);
        checkError();
        return ret;
    }

    public String getCustomerSN() {
        if (!isStartSdk()) {
            return "";
        }

        if (!TextUtils.isEmpty(mCacheModel.customerSN)) {
            LogControl.d("mCacheModel.customerSN=", mCacheModel.customerSN);
            return mCacheModel.customerSN;
        }

        String ret = Control.getInstance().nativeGetCustomerSN();
        mCacheModel.customerSN = ret;
        LogControl.d("result=", ret);
        checkError();
        return ret;
    }

    public String getCustomerID() {
        if (!isStartSdk()) {
            return "";
        }

        if (!TextUtils.isEmpty(mCacheModel.customerID)) {
            LogControl.d("mCacheModel.customerID=", mCacheModel.customerID);
            return mCacheModel.customerID;
        }

        String ret = Control.getInstance().nativeGetCustomerID();
        mCacheModel.customerID = ret;
        LogControl.d("result=", ret);
        checkError();
        return ret;
    }

    public String getProductWrapBoxSN() {
        if (!isStartSdk()) {
            return "";
        }

        if (!TextUtils.isEmpty(mCacheModel.productWrapBoxSN)) {
            LogControl.d("mCacheModel.productWrapBoxSN=", mCacheModel.productWrapBoxSN);
            return mCacheModel.productWrapBoxSN;
        }

        final String ret;
        // Ethernet-series glasses read serial slot 1 through nativeGetGlassesSNValue, and others
        // use the wrap-box call. Each branch logs its own error under the native method's name.
        if (isEthernetSeries) {
            ret = Control.getInstance().nativeGetGlassesSNValue(1);
            checkError("nativeGetGlassesSNValue");
        } else {
            ret = Control.getInstance().nativeGetProductWrapBoxSN();
            checkError("nativeGetProductWrapBoxSN");
        }

        mCacheModel.productWrapBoxSN = ret;
        LogControl.d("result=", ret);

        return ret;
    }

    public int getActivatedState() {
        if (!isStartSdk()) {
            return -1;
        }
        int ret = Control.getInstance().nativeGetActivatedState();
        LogControl.d("result=", ret);
        checkError();
        return ret;
    }


    public boolean setPowerState(int state) {
        if (!isStartSdk()) {
            return false;
        }
        boolean ret = Control.getInstance().nativeSetPowerSaveEnable(state);
        LogControl.d("state", state, "result=", ret);
        checkError();
        return ret;
    }


    public boolean setSleepTime(int state) {
        if (!isStartSdk()) {
            return false;

        }
        // Power saving is switched on first. Its result is ignored and does not stop the sleep
        // time from being set.
        setPowerState(1);
        boolean ret = Control.getInstance().nativeSetSleepTime(state);
        LogControl.d("state", state, "result=", ret);
        checkError();
        return ret;
    }

    public int getSleepTime() {
        if (!isStartSdk()) {
            return -1;
        }
        int ret = Control.getInstance().nativeGetSleepTime();
        LogControl.d("result=", ret);
        checkError();
        return ret;
    }

    public boolean setSleepLevel(int state) {
        if (!isStartSdk()) {
            return false;
        }
        boolean ret = Control.getInstance().nativeSetPowerSaveSleepTimeLevel(state);
        LogControl.d("state", state, "result=", ret);
        checkError();
        return ret;
    }

    public int getSleepLevel() {
        if (!isStartSdk()) {
            return -1;
        }
        int ret = Control.getInstance().nativeGetPowerSaveSleepTimeLevel();
        LogControl.d("result=", ret);
        checkError();
        return ret;
    }

    public boolean setRGBCameraState(int state) {
        if (!isStartSdk()) {
            return false;
        }
        boolean ret = Control.getInstance().nativeSetRgbCameraState(state);
        LogControl.d("state", state, "result=", ret);
        checkError();
        return ret;
    }

    public int setUserProfile(NRUserProfile userProfile) {
        if (!isStartSdk()) {
            return -1;
        }
        String jsonStr = "";
        // A null profile sends an empty string. The native int result is returned without
        // checkError.
        if (userProfile != null) {
            jsonStr = userProfile.toJson();
        }
        int ret = Startup.nativeSetUserProfile(jsonStr);
        LogControl.d("jsonStr", jsonStr, "result=", ret);
        return ret;
    }

    /**
     * 获取支持的显示模式
     *
     * @return 支持的显示模式列表 (2, 3, 4)
     */
    public List<Integer> getSupportedDisplayMode() {
        List<Integer> list = new ArrayList<>();
        if (!isStartSdk()) {
            return list;
        }

        // A non-empty cached list is returned as the very object the cache holds, so a caller that
        // changes it changes the cache.
        if (mCacheModel.supportedDisplayMode != null && mCacheModel.supportedDisplayMode.size() > 0) {
            LogControl.d("mCacheModel.supportedDisplayMode=", mCacheModel.supportedDisplayMode);
            return mCacheModel.supportedDisplayMode;
        }

        long ret = Control.getInstance().nativeGetSupportedDisplayModeMask();
        checkError();
        // Mask bits map to modes: bit value 2 to mode 2, 4 to mode 3 and 8 to mode 4. For example,
        // a mask of 10 yields [2, 4]. Other bits are ignored, and a mask with none of these bits
        // leaves an empty list, which is queried again next time.
        if ((ret & 2L) == 2L) {
            list.add(2);
        }
        if ((ret & 4L) == 4L) {
            list.add(3);
        }
        if ((ret & 8L) == 8L) {
            list.add(4);
        }
        mCacheModel.supportedDisplayMode = list;
        LogControl.d("result=", ret, "list=", list);
        return list;
    }

    public int getBrightness() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeGetDisplayBrightnessLevel();
        LogControl.d("result=", result);
        checkError();
        return result;

    }

    public boolean setBrightness(int brightness) {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeSetDisplayBrightnessLevel(brightness);
        LogControl.d("brightness=" + brightness, "result=", result);
        checkError();
        return result;
    }

    public int getBrightnessLevelNumber() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeGetDisplayBrightnessLevelCount();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public String getMcuFw() {
        if (!isStartSdk()) {
            return "";
        }

        if (!TextUtils.isEmpty(mCacheModel.mcu)) {
            LogControl.d("mCacheModel.mcu=", mCacheModel.mcu);
            return mCacheModel.mcu;
        }

        String ret = Control.getInstance().nativeGetGlassesSystemVersion();
        mCacheModel.mcu = ret;
        checkError();
        LogControl.d("mcu=", ret);
        return ret;
    }

    public String getDpFw() {
        if (!isStartSdk()) {
            return "";
        }

        if (!TextUtils.isEmpty(mCacheModel.dp)) {
            LogControl.d("mCacheModel.dp=", mCacheModel.dp);
            return mCacheModel.dp;
        }

        final String ret;
        // The DP firmware string comes from the software-version call on Ethernet-series glasses
        // and from the DP firmware call on others.
        if (isEthernetSeries) {
            ret = Control.getInstance().nativeGetGlassesSWVersion();
        } else {
            ret = Control.getInstance().nativeGetDPFwVersion();
        }

        mCacheModel.dp = ret;
        checkError();
        LogControl.d("dp=", ret);
        return ret;
    }

    public String getDspFw() {
        if (!isStartSdk()) {
            return "";
        }

        if (!TextUtils.isEmpty(mCacheModel.dsp)) {
            LogControl.d("mCacheModel.dsp=", mCacheModel.dsp);
            return mCacheModel.dsp;
        }

        String ret = Control.getInstance().nativeGetGlassesDspVersion();
        checkError();
        mCacheModel.dsp = ret;
        LogControl.d("dsp=", ret);
        return ret;
    }

    public String getGlassesFw() {
        if (!isStartSdk()) {
            return "";
        }
        // Reuses the three cached getters, so after the first call only OtaHelper.buildUpFw does
        // new work.
        String mcu = getMcuFw();
        String dp = getDpFw();
        String dsp = getDspFw();
        String glassesBinaryFw = OtaHelper.buildUpFw(new OtaBean(mcu, dp, dsp));
        LogControl.d("result=", glassesBinaryFw);
        return glassesBinaryFw;
    }

    public String getGlassesUIFw(int glassesType) {
        if (!isStartSdk()) {
            return "";
        }

        String mcu = getMcuFw();
        String dp = getDpFw();
        String dsp = getDspFw();
        // LUT and OSD versions are fetched fresh on every call, unlike the cached MCU, DP and DSP
        // strings.
        String lut = Control.getInstance().nativeGetLutVersion();
        checkError("nativeGetLutVersion");
        String osd = Control.getInstance().nativeGetOsdVersion();
        checkError("nativeGetOsdVersion");
        String uiFw = OtaHelper.buildUpUIFw(glassesType, new OtaBean(mcu, dp, dsp, lut, osd));
        LogControl.d("glassesType=", glassesType, "result=", uiFw);
        return uiFw;
    }

    public String getGlassesInternalUIFw(int glassesType) {
        // Unguarded: it reads through OtaHelper with the Context, so it works before startSdk.
        String internalUIFw = OtaHelper.getInternalUIFw(mContext, glassesType);
        LogControl.d("glassesType=", glassesType, "result=", internalUIFw);
        return internalUIFw;
    }

    public boolean enableLongPress(boolean enable) {
        if (!isStartSdk()) {
            return false;
        }
        // Same native call as toggleKey with fixed key type 2 and key function 3; true sends flag
        // 1 and false sends 0.
        boolean result = Control.getInstance().nativeToggleKey(2, 3, enable ? 1 : 0);
        LogControl.d("flag=", enable, "result=", result);
        checkError();
        return result;
    }

    public boolean setDisplayState(int flag) {
        if (!isStartSdk()) {
            return false;
        }
        // The one flag value is passed for both screen parameters, so both are set alike.
        boolean result = Control.getInstance().nativeSetDisplayScreenEnable(flag, flag);
        LogControl.d("flag=", flag, "result=", result);
        checkError();
        return result;
    }

    public boolean toggleKey(int key_type, int key_function, int flag) {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeToggleKey(key_type, key_function, flag);
        LogControl.d("key_type=", key_type, "key_function=", key_function, "flag=", flag, "result=", result);
        checkError();
        return result;
    }

    public boolean setDisplayDefaultStartMode(int mode) {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeSetDisplayDefaultResolution(mode);
        LogControl.d("state=", mode, "result=", result);
        checkError();
        return result;
    }

    public int getDisplayDefaultStartMode() {
        if (!isStartSdk()) {
            return -1;
        }

        int result = Control.getInstance().nativeGetDisplayDefaultResolution();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public boolean setScreenColorCalibrationType(final int flag) {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeSetDisplayColorCalibrationType(flag);
        LogControl.d("state=", flag, "result=", result);
        checkError();
        return result;
    }

    public int getScreenColorCalibrationType() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeGetDisplayColorCalibrationType();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public void setNrLoaderSwitch(boolean enable){
        if (!isStartSdk()) {
            return;
        }
        LogControl.d("flag=", enable);
        // Writes the fixed key "nr_property_loader" with 1 or 0, and no checkError follows.
        Startup.nativeSetPropertyFlag("nr_property_loader",enable?1:0);
    }

    public void setPropertyFlag(String key, int flag){
        if (!isStartSdk()) {
            return;
        }
        LogControl.d(key, flag);
        Startup.nativeSetPropertyFlag(key,flag);
    }

    public List<String> getPropertyKeys(){
        List<String> keys = new ArrayList<>();
        if (!isStartSdk()) {
            return keys;
        }
        // The native result is cast to String[] and copied into a new list, so callers may modify
        // what they receive.
        String[] strings = (String[]) Startup.nativeGetPropertyKeys();
        keys.addAll(Arrays.asList(strings));
        LogControl.d("keys=", keys);
        return keys;
    }

    public boolean setPSensorSwitchState(int flag) {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeSetProximityEnable(flag);
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public int getPSensorSwitchState() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeIsProximityEnable();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public boolean rebootGlasses() {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeRebootGlasses();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public boolean setLedRgbMode(int[] rgbMode) {
        if (!isStartSdk()) {
            return false;
        }

        // Exactly four values, each from 0 to 255, are required. A null array, a wrong length or
        // any out-of-range entry returns false before native code is touched.
        if (rgbMode == null || rgbMode.length != glasses_control_params_lens) {
            LogControl.d("rgbMode is null or length is not " + glasses_control_params_lens);
            return false;
        }

        for (int i = 0; i < rgbMode.length; i++) {
            if (rgbMode[i] < 0 || rgbMode[i] > 255) {
                LogControl.d("rgbMode item is out of range", "index=" + i, "value=" + rgbMode[i]);
                return false;
            }
        }

        Control.NRGlassesControlParams params = new Control.NRGlassesControlParams();
        // Values above 127 become negative bytes; for example, 200 is sent as (byte) -56, and
        // getLedRgbMode reverses this with & 0xFF.
        params.glasses_control_params = new byte[]{(byte) rgbMode[0], (byte) rgbMode[1], (byte) rgbMode[2], (byte) rgbMode[3]};
        boolean result = Control.getInstance().nativeSetLedRgbMode(params);
        LogControl.d("result=", result, Arrays.toString(params.glasses_control_params));
        checkError();
        return result;
    }

    public int[] getLedRgbMode() {
        if (!isStartSdk()) {
            return new int[]{-1, -1, -1, -1};
        }

        Control.NRGlassesControlParams result = Control.getInstance().nativeGetLedRgbMode();
        // Entries the native result does not fill keep -1.
        int[] rgbMode = {-1, -1, -1, -1};

        if (result.glasses_control_params == null) {
            LogControl.d("result=", result, "params.glasses_control_params==null");
            return rgbMode;
        }

        try {
            byte[] byteRgb = result.glasses_control_params;
            // Each byte is masked to 0..255. If more than four bytes come back, the write past
            // index 3 throws and is caught, leaving the first four values set.
            for (int i = 0; i < byteRgb.length; i++) {
                rgbMode[i] = byteRgb[i] & 0xFF;
            }
        } catch (Exception e) {
            LogControl.d("result=", result, "getLedRgbMode error");
        }

        LogControl.d("result=", result, Arrays.toString(rgbMode));
        checkError();
        return rgbMode;
    }

    public boolean setElectrochromicLevel(int flag) {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeSetEcLevel(flag);
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public int getElectrochromicLevel() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeGetEcLevel();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public int getElectrochromicTotalLevel() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeGetEcLevelCount();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public int getPSensorIsWearing() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeGetProximityWearingState();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public int getRGBCameraPluginState() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeGetRgbCameraPluginState();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public int getStorageState() {
        if (!isStartSdk()) {
            return -1;
        }
        int result = Control.getInstance().nativeGetStorageMode();
        LogControl.d("result=", result);
        checkError();
        return result;
    }

    public boolean setStorageState(int storageMode) {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeSetStorageMode(storageMode);
        LogControl.d("state=" + storageMode, "result=", result);
        checkError();
        return result;
    }

    public int getGlassesUltraWideEnable() {
        if (!isStartSdk()) {
            return -1;
        }

        int result = Control.getInstance().nativeGetGlassesUltraWideEnable();
        LogControl.d("result=", result);
        checkError();

        return result;
    }

    public boolean setGlassesUltraWideEnable(int mode) {
        if (!isStartSdk()) {
            return false;
        }
        boolean result = Control.getInstance().nativeSetGlassesUltraWideEnable(mode);
        LogControl.d("state=" + mode, "result=", result);
        checkError();
        return result;
    }

    public boolean recenterGlasses() {
        if (!isStartSdk()) {
            return false;
        }
        final boolean result = Control.getInstance().nativeRecenterGlasses();
        LogControl.d("result=", result);
        checkError();
        return result;
    }


    public boolean setTemperatureStateProcessEnable(int TemperatureState, int enableValue) {
        if (!isStartSdk()) {
            return false;
        }
        final boolean result = Control.getInstance().nativeSetTemperatureStateProcessEnable(TemperatureState, enableValue);
        LogControl.d("result=", result, "TemperatureState=" + TemperatureState + " enableValue=" + enableValue);
        checkError();
        return result;
    }

    /**
     * This overload shares its name with the no-argument ultra-wide getter but reads the
     * temperature-state process enable for the given state.
     */
    public int getGlassesUltraWideEnable(int TemperatureState) {
        if (!isStartSdk()) {
            return -1;
        }
        final int result = Control.getInstance().nativeGetTemperatureStateProcessEnable(TemperatureState);
        LogControl.d("result=", result, "TemperatureState=" + TemperatureState);
        checkError();
        return result;
    }

    public void startDeviceLog() {
        // Unguarded, and realStopSdk stops the log started here.
        Startup.nativeStartDeviceLog();
    }

    public boolean setGlassesSceneMode(int mode) {
        if (!isStartSdk()) {
            return false;
        }
        final boolean result = Control.getInstance().nativeSetGlassesSceneMode(mode);
        LogControl.d("result=", result, "state=" + mode);
        checkError();
        return result;
    }

    public boolean setGlassesSpaceMode(int mode) {
        if (!isStartSdk()) {
            return false;
        }
        final boolean result = Control.getInstance().nativeSetGlassesSpaceMode(mode);
        LogControl.d("result=", result, "state=" + mode);
        checkError();
        return result;
    }

    public boolean closeHelen0Dof() {
        if (!isStartSdk()) {
            return false;
        }

        // Makes two native writes in order: the zero-DOF stable control with bytes 0 and 0, then,
        // only if that succeeded, the OLED brightness level map with bytes 2 and 0. The return
        // value is the result of the last call attempted.
        Control.NRGlassesControlParams params = new Control.NRGlassesControlParams();
        params.glasses_control_params[0] = 0;

        params.glasses_control_params[1] = 0;
        boolean result = Control.getInstance().nativeSetZeroDofStableCtrl(params);
        checkError("nativeSetZeroDofStableCtrl");
        Control.NRGlassesControlParams params2 = new Control.NRGlassesControlParams();
        if (result) {
            params2.glasses_control_params[0] = 2;
            params2.glasses_control_params[1] = 0;
            result = Control.getInstance().nativeSetOledBrightnessLevelMap(params2);
            checkError("nativeSetOledBrightnessLevelMap");
        }
        LogControl.d(" result=", result, "params=", params, "params2=", params2);
        return result;
    }

    /**
     * Continuation run once when dp init finishes; startSdk passes sdkSuccessConfig.
     */
    private interface OnDpInitCallback {
        void onDpInitFinish();
    }

    /**
     * Gets true only from sdkSuccessConfig. False comes from a failed ping, startup state -1 or a
     * failed glasses-init retry.
     */
    public interface OnStartSDKCallback {
        void onStartSDKResult(boolean result);
    }
}
