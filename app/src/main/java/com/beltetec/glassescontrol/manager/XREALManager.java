/*
 * Drives the glasses connection from USB attach to a running SDK, as a singleton that holds the
 * connection status. init starts a background thread and registers connection callbacks. On
 * connect, an OTA query either stops at hasOta or calls goToSDK. goToSDK sets the USB functions,
 * starts the SDK, applies saved switches, waits for an HDMI display and sets a display mode chosen
 * from the saved refresh rate. A one-shot display listener then launches the saved MR app package.
 * Status changes reach the listener on the main thread; numeric error codes reach the error
 * callback on whatever thread raised them.
 */
package com.beltetec.glassescontrol.manager;

import ai.nreal.glasses.control.OtaCallback;
import ai.nreal.glasses.control.OtaManager;
import ai.nreal.glasses.control.UsbConfigList;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.beltetec.evapro.autologcat.AutoLogcatHelper;
import com.beltetec.glasses.servicesdk.NRServiceControl;
import com.beltetec.glassescontrol.App;
import com.beltetec.glassescontrol.HomeActivity;
import com.beltetec.glassescontrol.helper.DevConstant;
import com.beltetec.glassescontrol.helper.HomeConstant;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.helper.ToastUtil;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus;
import com.beltetec.glassescontrol.manager.callback.IOtaCallback;
import com.beltetec.glassescontrol.manager.callback.IResultCallback;
import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;
import com.beltetec.glassesdisplayplugevent.display.DisplayObserverHelper;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.GlassesConfig;
import com.beltetec.nebula.controlmanager.GlassesManager;
import com.beltetec.nebula.controlmanager.control.callback.AbstractConnectCallback;

public class XREALManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile XREALManager sInstance = null;
    private final NRServiceControl mNRServiceControl;
    private HandlerThread mHandlerThread;
    /**
     * Created in init. prepareCheckNcm, getOtaNum(false) and checkDisplay all post to it, so init
     * must run before any of them.
     */
    private Handler mOtaHandler;
    private IResultCallback<Integer> mErrorCodeCallback;
    /**
     * Stays -1 until onGlassesType reports a type, and is set back to -1 on disconnect.
     */
    private int mGlassesType = -1;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IGlassesStatus mIGlassesStatus;
    private IGlassesStatus.Status mStatus = IGlassesStatus.Status.disconnect;
    /**
     * Registered in goToSDK just before the display mode is set. It unregisters itself on its
     * first add, so each SDK start launches the app at most once.
     */
    IGlassesEvent.IDisplayEvent mDisplayEvent = new IGlassesEvent.IDisplayEvent() {
        @Override
        public void onDisplayAdd(int glassesType, int width, int height) {
            LogControl.d("glassesType=" + glassesType + " width=" + width + "height=" + height, " can go launcher.");
            GlassesInitSetting.getInstance().unregisterIDisplayEvent(this);
            // Only a display of exactly the MR size launches the app; any other size sets
            // sdkFailed and sends code 10.
            if (width == DisplayObserverHelper.MR_DISPLAY_WIDTH && height == DisplayObserverHelper.MR_DISPLAY_HEIGHT) {
                goMRApp();
            } else {
                changeStatus(IGlassesStatus.Status.sdkFailed);
                notifyErrorCode(10);
            }
        }

        @Override
        public void onDisplayRemove(int glassesType, int width, int height) {
            LogControl.d("glassesType=" + glassesType + " width=" + width + "height=" + height);
        }
    };
    /**
     * -1 means unknown (before a query, after a disconnect or a failed OTA), 0 means no update,
     * and a positive value is the pending update count.
     */
    private int mOtaNum = -1;
    /**
     * Counts HDMI polls in checkDisplay; it is reset at the start, on timeout and on disconnect.
     */
    private int checkDpNum = 0;
    private final App mContext = App.getInstance();
    private final OtaManager mOtaManager = new OtaManager(mContext);

    private XREALManager() {
        GlassesManager.setGlassesConfig(new GlassesConfig.Builder().autoPauseResume(true).build());
        mNRServiceControl = GlassesManager.getInstance().getNRServiceControl(null);
        // SDK error codes go to the same single error callback as the codes this class raises
        // itself.
        mNRServiceControl.addISDKErrorCode(this::notifyErrorCode);
    }

    /**
     * 获取NRServiceControl， 眼镜控制
     */
    public NRServiceControl getNRServiceControl() {
        return mNRServiceControl;
    }

    public static XREALManager getInstance() {
        if (sInstance == null) {
            synchronized (XREALManager.class) {
                if (sInstance == null) {
                    sInstance = new XREALManager();
                }
            }
        }
        return sInstance;
    }

    public void setIResultCallback(IResultCallback<Integer> callback) {
        // Only one callback is held; setting a new one replaces the previous one.
        this.mErrorCodeCallback = callback;
    }

    private void notifyErrorCode(int errorId) {
        if (mErrorCodeCallback != null) {
            mErrorCodeCallback.onResult(errorId);
        }
    }

    /**
     * Each call creates a new background thread and handler and starts the glasses connection; the
     * callbacks below set mStatus as connection events arrive.
     */
    public void init() {
        LogControl.d("init");
        // 初始化 OTA 子线程
        mHandlerThread = new HandlerThread("ota_num");
        mHandlerThread.start();
        mOtaHandler = new Handler(mHandlerThread.getLooper());

        GlassesManager.getInstance().startGlasses(new AbstractConnectCallback() {

            @Override
            public void onUSBPermission(String type, boolean result) {
                LogControl.d("type=" + type + " result=" + result);
                if (result) {
                    Intent home = new Intent(mContext, HomeActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(home);
                } else {
                    // A denied USB permission sets usbPermission and sends code 6; a granted one
                    // brings HomeActivity to the front.
                    changeStatus(IGlassesStatus.Status.usbPermission);
                    notifyErrorCode(6);
                }
            }

            @Override
            public void onRunPermission(boolean runPermission, String permission_name) {
                LogControl.d("runPermission=" + runPermission + " permissionName=" + permission_name);
                // Only a denial has an effect: status runPermission and code 5.
                if (!runPermission) {
                    changeStatus(IGlassesStatus.Status.runPermission);
                    notifyErrorCode(5);
                }
            }

            @Override
            public void onGlassesType(int glassesType) {
                LogControl.d("onGlassesType: " + glassesType);
                mGlassesType = glassesType;
                // The OTA manager is set up with the type here, before onConnect queries it for
                // updates.
                mOtaManager.init(glassesType);
                AutoLogcatHelper.start(mContext);
            }

            @Override
            public void onConnect() {
                LogControl.d("onConnect", "info=[brireVia=3.1.2.20260626155612-android, config=xxg, time=2026-0626-1559]");
                // A repeated onConnect while already connected returns early, so the OTA check and
                // SDK start run once per connection.
                if (getStatus() == IGlassesStatus.Status.connect) {
                    LogControl.d(" glasses is connected ");
                    return;
                } else {
                    changeStatus(IGlassesStatus.Status.connect);
                }
                boolean skipOta = SPUtils.getInstance().getBoolean(DevConstant.OTA_SKIP, true);
                LogControl.d("skipOta=" + skipOta);
                // The query runs on the background thread and this callback runs there too. A
                // positive count stops at hasOta and waits for startOta; zero continues into
                // goToSDK on that thread.
                getOtaNum(false, result -> {
                    LogControl.d("result=" + result);
                    if (result > 0) {
                        changeStatus(IGlassesStatus.Status.hasOta);
                    } else {
                        goToSDK();
                    }
                });
            }

            @Override
            public void onDisconnect() {
                LogControl.d("onDisconnect", "info=[brireVia=3.1.2.20260626155612-android, config=xxg, time=2026-0626-1559]");
                // Clearing the cached type and OTA count makes getGlassesUIFw and getOtaNum(true)
                // report -1 until new values arrive.
                mGlassesType = -1;
                mOtaNum = -1;
                changeStatus(IGlassesStatus.Status.disconnect);
                notifyErrorCode(4);
                // 取消监听
                GlassesInitSetting.getInstance().unregisterIDisplayEvent(mDisplayEvent);
                AutoLogcatHelper.stop();
            }
        });
    }

    /**
     * glasses type
     */
    public int getGlassesType() {
        // Queries the type live each time, unlike mGlassesType, which is cached from the connect
        // callback.
        int glassesType = GlassesInitSetting.getInstance().checkGlassesType();
        LogControl.d("glassesType=" + glassesType);
        return glassesType;
    }

    public String getGlassesUIFw() {
        return this.mNRServiceControl.getGlassesUIFw(mGlassesType);
    }

    /**
     * 状态 变化
     */
    public void setIGlassesStatus(IGlassesStatus glassesStatus) {
        this.mIGlassesStatus = glassesStatus;
        changeStatus(this.mStatus);
    }

    public IGlassesStatus.Status getStatus() {
        return this.mStatus;
    }

    /**
     * Nebula Status
     */
    public void changeStatus(IGlassesStatus.Status status) {
        // mStatus is updated at once, but the listener receives mStatus as read when the
        // main-thread post runs, so two quick changes may both deliver the later status.
        LogControl.d("status=" + status);
        this.mStatus = status;
        if (mIGlassesStatus != null) {
            mMainHandler.post(() -> {
                mIGlassesStatus.onGlassesStatus(mStatus);
            });
        }
    }

    /**
     * Each step runs only if the previous one succeeds: glasses type check, USB config check, SDK
     * start, saved log, mirror and OSD switches, HDMI wait, and finally the display mode.
     */
    public void goToSDK() {
        // A negative type sets sdkFailed and sends no error code.
        if (!(XREALManager.getInstance().getGlassesType() >= 0)) {
            changeStatus(IGlassesStatus.Status.sdkFailed);
            return;
        }
        // 检查 ncm
        this.prepareCheckNcm(ncmResult -> {
            LogControl.d("ncmResult=" + ncmResult);
            // False means a new USB config was just written; the chain stops here with no status
            // change and is not retried in this method.
            if (!ncmResult) return;
            // 启动 sdk
            this.mNRServiceControl.startSdk((started) -> {
                LogControl.d("result=" + started);
                ToastUtil.showToast(mContext, "SDK启动中，请稍后 " + started);
                if (!started) {
                    LogControl.d(" startSdk: SDK启动失败");
                    changeStatus(IGlassesStatus.Status.sdkFailed);
                } else { // 启动成功 才进各类的设置
                    boolean spDeviceLog = SPUtils.getInstance().getBoolean(DevConstant.GLASSES_DEVICE_LOG);
                    LogControl.d("spDeviceLog=" + spDeviceLog);
                    if (spDeviceLog) { // G 系列打印 眼镜 log
                        mNRServiceControl.startDeviceLog();
                    }

                    // 检测是否镜像
                    boolean isMirror = SPUtils.getInstance().getBoolean(HomeConstant.mirror_switch, false);
                    if (isMirror) { // 镜像
                        changeStatus(IGlassesStatus.Status.sdkSuccess);
                        LogControl.d("  sdk mirror success");
                    } else {
                        // 检测是否显示 OSD
                        boolean isChecked = SPUtils.getInstance().getBoolean(HomeConstant.osd_switch, true);
                        // 初始化 控制 osd
                        if (isChecked) {
                            this.mNRServiceControl.setGlassesSceneMode(1);
                        }

                        // H 系列 10、11代眼镜 关闭 0dof
                        if (GlassesInitSetting.getInstance().isHSeriesGlasses10_11()) {
                            this.mNRServiceControl.closeHelen0Dof();
                        }

                        // 检测是否有 hdmi
                        checkDisplay(it -> {
                            // No HDMI within the polling window sets sdkFailed and sends code 8.
                            if (!it) {
                                changeStatus(IGlassesStatus.Status.sdkFailed);
                                notifyErrorCode(8);
                            } else {

                                // The mode starts at 3, or 5 for the G series. A saved rate of 60,
                                // 72 or 90 maps to 5, 6 or 7 on the G series and to 3, 4 or 9
                                // otherwise; for example, 90 on a non-G series gives 9. Any other
                                // saved value keeps the starting mode.
                                int dbDisplay = 3;

                                int saveFps = SPUtils.getInstance().getInt(DevConstant.REFRESH_RATE);
                                if (GlassesInitSetting.getInstance().isGSeriesGlasses()) { // G系列
                                    dbDisplay = 5;
                                    if (saveFps == 60) {
                                        dbDisplay = 5;
                                    } else if (saveFps == 72) {
                                        dbDisplay = 6;
                                    } else if (saveFps == 90) {
                                        dbDisplay = 7;
                                    }
                                } else {
                                    if (saveFps == 60) {
                                        dbDisplay = 3;
                                    } else if (saveFps == 72) {
                                        dbDisplay = 4;
                                    } else if (saveFps == 90) {
                                        dbDisplay = 9;
                                    }
                                }
                                LogControl.d("saveFps=" + saveFps + " finalDbDisplay=" + dbDisplay);


                                // The listener is registered before set2D3D so that a display
                                // added by the mode change is not missed.
                                GlassesInitSetting.getInstance().registerIDisplayEvent(mDisplayEvent);

                                boolean modeResult = mNRServiceControl.set2D3D(dbDisplay);
                                LogControl.d("modeResult=" + modeResult);
                                // sdkSuccess is set here, but the app launch waits for
                                // onDisplayAdd.
                                if (modeResult) {
                                    changeStatus(IGlassesStatus.Status.sdkSuccess);
                                    LogControl.d("  wait for display remove");
                                } else {
                                    // On failure the listener is removed so that a later,
                                    // unrelated display add cannot launch the app.
                                    notifyErrorCode(9);
                                    GlassesInitSetting.getInstance().unregisterIDisplayEvent(mDisplayEvent);
                                    changeStatus(IGlassesStatus.Status.sdkFailed);
                                }
                            }
                        });
                    }
                }
            });
        });
    }

    /**
     * ncm
     */
    private void prepareCheckNcm(IResultCallback<Boolean> callback) {
        // Runs on the background thread, and the callback is invoked on that thread.
        mOtaHandler.post(() -> {
            UsbConfigList currentUsbConfigList = mOtaManager.getUsbConfig();
            LogControl.d("currentUsbConfigList =" + currentUsbConfigList);
            // If no config can be read, nothing is written and the check passes.
            if (currentUsbConfigList != null) {
                LogControl.d("currentUsbConfigList  mtp = " + currentUsbConfigList.mtp, "currentUsbConfigList ncm=" + currentUsbConfigList.ncm, "currentUsbConfigList ecm=" + currentUsbConfigList.ecm);
                boolean isNeedSet = false;
                UsbConfigList setConfig = new UsbConfigList();
                // ncm and ecm must both already be 1. For example, ncm=1 with ecm=0 requests both
                // as 1.
                if (!(currentUsbConfigList.ncm == 1 && currentUsbConfigList.ecm == 1)) {
                    setConfig.ncm = 1;
                    setConfig.ecm = 1;
                    isNeedSet = true;
                    LogControl.d("set ncm==1,ecm==1");
                }
                // 检测是否开启 uvc
                boolean isUvc = SPUtils.getInstance().getBoolean(HomeConstant.uvc_switch, false);
                int cameraStatus = mOtaManager.getCameraStatus();
                LogControl.d("cameraStatus=" + cameraStatus, " is 0 , enable uvc.", "isUvc= " + isUvc);
                // uvc0 is requested only when the camera status is 0, the UVC switch is saved on
                // (default off) and uvc0 is not already 1.
                if (cameraStatus == 0 && isUvc) {
                    if (currentUsbConfigList.uvc0 != 1) {
                        setConfig.uvc0 = 1;
                        isNeedSet = true;
                        LogControl.d("set uvc0==1");
                    }
                }
                // A write happens only when some function needs changing, and it reports false so
                // that the SDK is not started in the same pass.
                if (isNeedSet) {
                    setConfig.enable = 1;
                    mOtaManager.setUsbConfig(setConfig);
                    callback.onResult(false);
                    return;
                }
            }
            callback.onResult(true);
        });
    }

    public void goMRApp() {
        String savePkgName = SPUtils.getInstance().getString(DevConstant.SAVE_MR_PKG_NAME);
        LogControl.d(" savePkgName=" + savePkgName);
        // A missing or empty saved package does nothing and leaves the status unchanged.
        if (!TextUtils.isEmpty(savePkgName)) {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(savePkgName);
            LogControl.d(" intent=" + intent);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 告知 app 系统不拦截
                intent.putExtra("launcherMRAppSystemNotInterception", "app");
                mContext.startActivity(intent);
            } else {
                // A package with no launch intent, such as one that is not installed, sets
                // mrAppNotInstalled.
                changeStatus(IGlassesStatus.Status.mrAppNotInstalled);
            }
        }
    }

    /**
     * With againCheck the cached count is returned at once on the caller's thread, including -1 if
     * nothing is known. Otherwise a fresh query runs on the background thread.
     */
    public void getOtaNum(boolean againCheck, IResultCallback<Integer> callback) {
        if (againCheck) {
            callback.onResult(mOtaNum);
        } else {
            // 子线程 检测
            mOtaHandler.post(() -> {
                int otaNum = 0;
                try {
                    // An exception leaves otaNum at 0, so a failed query is reported as no update.
                    otaNum = mOtaManager.getOtaNum(null);
                } catch (Exception e) {
                    LogControl.d("  error , " + e.getMessage());
                } finally {
                    LogControl.d("otaNum = " + otaNum);
                    // Any count of zero or less is stored and reported as 0, never as a negative
                    // value.
                    if (otaNum > 0) {
                        LogControl.d("otaNum >0", "to ota .");
                        mOtaNum = otaNum;
                        callback.onResult(otaNum);
                    } else {
                        LogControl.d("otaNum <=0", " not update.");
                        mOtaNum = 0;
                        callback.onResult(0);
                    }
                }
            });
        }
    }

    /**
     * otaNum is the update count from getOtaNum and splits 0–100 overall progress into equal
     * shares, one per update.
     */
    public void startOta(int otaNum, IOtaCallback otaCb) {
        changeStatus(IGlassesStatus.Status.otaRunning);
        GlassesManager.getInstance().otaStart();
        mOtaManager.startOta(null, false, new OtaCallback() {
            private int currentNum = 0;
            private int progress = 0;

            @Override
            public void onNeedOta(int glassesIndex, int channelIndex) {
                LogControl.d("glassesIndex=" + glassesIndex + " channelIndex=" + channelIndex);
            }

            @Override
            public void onFwVersion(int code, String fw_ver) {
                LogControl.d("i=" + code + " s=" + fw_ver);
            }

            @Override
            public void onOtaProgress(String type, int num) {
                LogControl.d("onOtaProgress " + type + "  = " + num);
                if (otaCb != null) {
                    // Overall progress is the finished share plus this update's part. For example,
                    // with otaNum=2, currentNum=1 and num=50: 1/2*100 + 50/200*100 = 50 + 25 = 75.
                    progress = (int) (((double) currentNum / otaNum) * 100d + ((double) num / (otaNum * 100)) * 100d);
                    // currentNum advances only after progress is computed with num=100. For the
                    // first of two updates this gives 0 + 100/200*100 = 50, and the next update
                    // then starts from 50.
                    if (num == 100) {
                        currentNum++;
                    }
                    mMainHandler.post(() -> {
                        otaCb.onOtaProgress(progress);
                    });
                }
            }

            @Override
            public void onOtaResult(String type, boolean result) {
                LogControl.d("onOtaProgress = s" + type + " b = " + result);
            }

            @Override
            public void onOtaFinished(boolean success) {
                LogControl.d("success=" + success);
                // Success clears the pending count to 0; failure makes it unknown (-1), so
                // getOtaNum(true) no longer reports stale updates.
                mOtaNum = success ? 0 : -1;
                // GlassesManager is told of either outcome, which pairs with the otaStart call
                // above.
                GlassesManager.getInstance().otaFinish(success, null);
                if (otaCb != null) {
                    mMainHandler.post(() -> {
                        otaCb.onOtaFinished(success);
                    });
                }
            }
        }, null);
    }

    /**
     * 检查寻找 DP 显示
     */
    public void checkDisplay(IResultCallback<Boolean> callback) {
        LogControl.d();
        // 子线程 检测
        checkDpNum = 0;
        mOtaHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogControl.d("checkDpNum=" + checkDpNum);
                // Glasses unplugged while the check was pending: it ends without a result.
                if (mStatus == IGlassesStatus.Status.disconnect) {
                    checkDpNum = 0;
                    return;
                }
                // Trace: the first check comes 500 ms after the call and eight checks run 500 ms
                // apart; if none finds HDMI, the ninth run, about 4.5 s after the start, reports
                // false.
                if (checkDpNum >= 8) { // 8 次，大约 4s
                    checkDpNum = 0;
                    LogControl.d(" 未检测到HDMI ");
                    callback.onResult(false);
                } else {
                    checkDpNum++;
                    // 检测 DP 显示
                    boolean hasHDMI = GlassesInitSetting.getInstance().checkHdmi();
                    LogControl.d("hdmiDisplay=" + hasHDMI);
                    if (!hasHDMI) { // 没有 hdmi
                        LogControl.d(" 未检测到HDMI , wait 500ms  check again.");
                        mOtaHandler.postDelayed(this, 500);
                    } else { // 有 HDMI
                        LogControl.d(" 检测到HDMI ");
                        // Finding HDMI ends polling, since no further run is posted.
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                }
            }
        }, 500);
    }
}
