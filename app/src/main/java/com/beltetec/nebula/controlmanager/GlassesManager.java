/*
 * Acts as a singleton that tracks the glasses' USB link in a GlassesState machine and reports
 * changes to the app on the main thread. USB plug events, the new-intent path and user calls all
 * funnel into startGlasses, which detects the glasses type, checks the camera permission and
 * starts polling through an IGlasses. Results come back through a permission listener. A second
 * listener is swapped in while the USB link is rechecked after an update. startGlasses has to be
 * called first, because plug events are dropped until it stores an OnConnectCallback. otaStart is
 * accepted only in usb_connect and otaFinish only in usb_ota.
 */
package com.beltetec.nebula.controlmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.beltetec.glasses.servicesdk.AbsNRCallback;
import com.beltetec.glasses.servicesdk.NRServiceControl;
import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;
import com.beltetec.glassesdisplayplugevent.display.DisplayObserverHelper;
import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.glassesdisplayplugevent.helper.GlassesType;
import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.control.callback.IOtaFinishUsbCheckCallback;
import com.beltetec.nebula.controlmanager.control.callback.OnConnectCallback;
import com.beltetec.nebula.controlmanager.control.glasses.GlassesFactory;
import com.beltetec.nebula.controlmanager.control.glasses.IGlasses;

import java.util.List;

/**
 * 1、不处理ui显示问题、权限申请问题
 * 2、只控制usb状态
 * 3、ota 升级的 usb 状态特殊处理.
 */
public class GlassesManager {
    /**
     * The field is volatile so that the double-checked locking in getInstance never hands another
     * thread a half-constructed instance.
     */
    private volatile static GlassesManager sInstance = null;
    private IGlasses mGlasses;
    private GlassesState mGlassesState = GlassesState.uninitialized;
    /**
     * This holds the last callback given to startGlasses, and plug-in events and new intents reuse
     * it. It stays null until the first start, so those events are ignored before then.
     */
    private OnConnectCallback mConnectCallback;
    /**
     * The field is created lazily by getNRServiceControl. Until then every stopSdk, pause and
     * resume call is skipped.
     */
    private NRServiceControl mNRServiceControl;
    private IOtaFinishUsbCheckCallback mUsbCheckCallback;
    private GlassesConfig mGlassesConfig;
    private Context mContext;
    /**
     * The value is refreshed by startGlasses and onActivityResumed, and otaFinish reads it to
     * decide whether to recheck the USB link.
     */
    private int mGlassesType;

    IGlassesEvent.IDisplayEvent mIDisplayEvent = new IGlassesEvent.IDisplayEvent() {
        @Override
        public void onDisplayAdd(int glassesType, int width, int height) {
            LogControl.d("glassesType=", glassesType, width, height);

        }

        @Override
        public void onDisplayRemove(int glassesType, int width, int height) {
            LogControl.d("glassesType=", glassesType, width, height);
            // A negative glassesType is ignored, so it never triggers the switch back to 2D.
            if (glassesType < 0) {
                return;
            }
            // 3840*1080 显示移除时，通知切回 2D
            if (DisplayObserverHelper.MR_DISPLAY_WIDTH == width && DisplayObserverHelper.MR_DISPLAY_HEIGHT == height && mConnectCallback != null) {
                mConnectCallback.onHardwareTo2D();
            }
        }
    };

    private final IGlassesEvent.IUsbPlugEvent mIUsbPlugEvent = new IGlassesEvent.IUsbPlugEvent() {
        @Override
        public void onPlugIn(int glassesType) {
            LogControl.d("glassesType=", glassesType, "current state =" + mGlassesState);
            if (mConnectCallback == null) {
                LogControl.d("mConnectCallback is null , not handle.");
                return;
            }
            // Passing true skips the already-connected shortcut, and in usb_connect the canProceed
            // check then rejects the call. A repeated plug-in therefore never sends onConnect
            // twice.
            startGlasses(true, mConnectCallback);
        }

        @Override
        public void onPlugOut() {
            LogControl.d("断开连接", "current state =" + mGlassesState);
            handleUsbDisconnect();
        }
    };

    private final IGlasses.IPermissionResult mPermissionResult = new IGlasses.IPermissionResult() {
        @Override
        public void onUSBPermission(String usb, boolean hasPermission) {
            // The result may arrive on the polling thread, so it is posted to keep the app
            // callback on the main thread.
            GlassesThreadHelper.postMain(() -> {
                if (mConnectCallback != null) {
                    mConnectCallback.onUSBPermission(usb, hasPermission);
                }
            });
        }

        @Override
        public void onConnect(boolean isConnect) {
            LogControl.d("权限申请结果=", isConnect);
            if (isConnect) {
                // Duplicate connect results are dropped, so onConnect is sent once per connection.
                if (mGlassesState == GlassesState.usb_connect) {
                    LogControl.d("current state =" + mGlassesState, "not handle");
                    return;
                }
                // The state changes before the post, which also registers the activity lifecycle
                // callbacks.
                changeGlassesState(GlassesState.usb_connect);
                GlassesThreadHelper.postMain(() -> {
                    if (mConnectCallback != null) {
                        mConnectCallback.onConnect();
                    }
                });
            } else {
                // A refused or failed connection is treated like an unplug.
                handleUsbDisconnect();
            }
        }
    };

    /**
     * ota 结束后， check usb。 结果回调单独处理。
     */
    private final IGlasses.IPermissionResult mOtaPermissionResult = new IGlasses.IPermissionResult() {
        @Override
        public void onUSBPermission(String usb, boolean hasPermission) {
            GlassesThreadHelper.postMain(() -> {
                if (mConnectCallback != null) {
                    mConnectCallback.onUSBPermission(usb, hasPermission);
                }
            });
        }

        @Override
        public void onConnect(boolean isConnect) {
            LogControl.d("连接结果", isConnect);
            // 回退usb尝试的权限监听
            LogControl.d("change permission to normal usb check ");
            // The normal listener is restored in both branches, so later polls report through the
            // usual path.
            mGlasses.setIPermissionResult(mPermissionResult);
            if (isConnect) {
                otaFinishCheckSuccess();
            } else {
                // otaFinish has already moved the state to start_polling, so a failed recheck is
                // not swallowed by the usb_ota guard in handleUsbDisconnect.
                handleUsbDisconnect();
            }
        }
    };

    /**
     * The constructor starts from a default config: autoPauseResume is true and no type is
     * excluded. Because the class is a singleton, both listeners are registered once. If
     * GlassesInitSetting has no context yet, mContext stays null and lifecycle registration is
     * later skipped.
     */
    private GlassesManager() {
        mGlassesConfig = new GlassesConfig.Builder().build();
        mContext = GlassesInitSetting.getInstance().getContext();
        GlassesInitSetting.getInstance().registerIDisplayEvent(mIDisplayEvent);
        GlassesInitSetting.getInstance().registerIUsbPlugEvent(mIUsbPlugEvent);
    }

    public static GlassesManager getInstance() {
        if (sInstance == null) {
            synchronized (GlassesManager.class) {
                if (sInstance == null) {
                    sInstance = new GlassesManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The call creates the singleton if needed. The new config applies from the next startGlasses
     * check and the next activity pause or resume.
     */
    public static void setGlassesConfig(GlassesConfig glassesConfig) {
        getInstance().mGlassesConfig = glassesConfig;
    }

    /**
     * Every transition goes through this method so that lifecycle-callback registration always
     * follows the state.
     */
    private void changeGlassesState(GlassesState glassesState) {
        LogControl.d("current state =" + mGlassesState, "change to=" + glassesState);
        mGlassesState = glassesState;

        _registerActivityLifecycle(glassesState);
    }

    public GlassesState getGlassesState() {
        LogControl.d("mGlassesState =" + mGlassesState);
        return mGlassesState;
    }

    /**
     * Repeat calls have no effect once the state is usb_disconnect. During usb_ota the method does
     * nothing, so an unplug while updating is ignored. Otherwise it unregisters the lifecycle
     * callbacks, posts onDisconnect and stops the SDK.
     */
    private void handleUsbDisconnect() {
        if (mGlassesState == GlassesState.usb_ota) {
            LogControl.d("current state =" + mGlassesState, "not handle");
            return;
        }
        if (mGlassesState == GlassesState.usb_disconnect) {
            LogControl.d("current state =" + mGlassesState, "not handle");
            return;
        }
        changeGlassesState(GlassesState.usb_disconnect);
        if (mConnectCallback != null) {
            GlassesThreadHelper.postMain(() -> mConnectCallback.onDisconnect());
        }

        LogControl.d("断开连接后 自动 关闭sdk");
        if (mNRServiceControl != null) {
            mNRServiceControl.stopSdk();
        }
    }

    /**
     * 用户触发
     */
    public void startGlasses(OnConnectCallback connectCallback) {
        startGlasses(false, connectCallback);
    }

    /**
     * The state moves as follows: an excluded type, no glasses, or a missing camera permission
     * ends in uninitialized. Otherwise the state stays start_polling and the outcome arrives later
     * in mPermissionResult.onConnect.
     */
    private void startGlasses(boolean isNewIntent, OnConnectCallback connectCallback) {
        LogControl.e("intern=" + isNewIntent, "current state = " + mGlassesState);
        LogControl.d(mGlassesConfig.toString());
        if (connectCallback == null) {
            LogControl.e("connectCallback == null");
            return;
        }
        // The callback is stored before any state check, so even a rejected call replaces it.
        mConnectCallback = connectCallback;
        // 用户主动触发. & 已连接。
        if (!isNewIntent) {
            if (mGlassesState == GlassesState.usb_connect) {
                LogControl.e("current state =" + mGlassesState, "already connect. to callback connect.");
                GlassesThreadHelper.postMain(() -> {
                    if (mConnectCallback != null) {
                        mConnectCallback.onConnect();
                    }
                });
                return;
            }
        }
        // 只有未初始化或已断开时才继续
        boolean canProceed = (mGlassesState == GlassesState.uninitialized || mGlassesState == GlassesState.usb_disconnect);

        if (!canProceed) {
            LogControl.e("current state =" + mGlassesState, "not handle.");
            return;
        }

        mGlassesType = GlassesTypeUtil.checkGlassesType();
        List<Integer> notSupportDevices = mGlassesConfig.getNotSupportDevices();
        LogControl.d("notSupportDevices =" + notSupportDevices);
        if (notSupportDevices != null && notSupportDevices.contains(mGlassesType)) {
            changeGlassesState(GlassesState.uninitialized);
            LogControl.d("config not support this device");
            return;
        }
        // start_polling is set before the NO_GLASSES check. When no glasses are found, the state
        // passes through start_polling and drops straight back to uninitialized.
        changeGlassesState(GlassesState.start_polling);
        LogControl.e("current glasses is", mGlassesType);
        if (mGlassesType == GlassesType.NO_GLASSES) {
            changeGlassesState(GlassesState.uninitialized);
            return;
        }
        if (mConnectCallback != null) {
            GlassesThreadHelper.postMain(() -> mConnectCallback.onGlassesType(mGlassesType));
        }
        // The glasses' camera needs the runtime camera permission; without it nothing connects.
        final boolean runPermission = hasRunPermission(mContext, Manifest.permission.CAMERA);
        GlassesThreadHelper.postMain(() -> mConnectCallback.onRunPermission(runPermission, Manifest.permission.CAMERA));
        if (!runPermission) {
            changeGlassesState(GlassesState.uninitialized);
            return;
        }

        // Each accepted start builds a new IGlasses with the normal listener and replaces the
        // previous one.
        mGlasses = GlassesFactory.create(mGlassesType, mPermissionResult);
        // 在工作线程中轮询
        GlassesThreadHelper.post(() -> mGlasses.startPolling());
    }

    /**
     * 处于 start_polling 状态时重新轮询
     */
    public void requestRejectPermission() {
        LogControl.d("current state =" + mGlassesState);
        // Polling restarts only while a start or a post-update recheck is still waiting for a
        // result.
        if (mGlassesState != GlassesState.start_polling) {
            LogControl.d("not start_polling return !!");
            return;
        }
        // The existing IGlasses is reused with whichever listener it currently has, so during a
        // post-update recheck the result still goes to mOtaPermissionResult.
        GlassesThreadHelper.post(() -> mGlasses.startPolling());
    }


    public void sendOnNewIntent(Intent intent) {
        // Intents with any other action are ignored. An attach intent takes the same path as
        // onPlugIn.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            //一些手机可能无法收到广播,但是可以收到newIntent
            LogControl.d("一些手机可能无法收到广播,但是可以收到newIntent", "current state =" + mGlassesState
                    , "mConnectCallback=" + mConnectCallback);
            if (mConnectCallback == null) {
                LogControl.d("mConnectCallback is null , not handle.");
                return;
            }

            startGlasses(true, mConnectCallback);
        }
    }

    private boolean hasRunPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        // The result is true only when the package manager reports PERMISSION_GRANTED for this
        // app's own package name.
        boolean res = (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        LogControl.d("permission=", res);
        return res;
    }


    /**
     * Moving to usb_connect registers the lifecycle callbacks again. Only the update's callback is
     * notified, not mConnectCallback, and the SDK stopped by otaStart stays stopped until the
     * caller starts it.
     */
    private void otaFinishCheckSuccess() {
        changeGlassesState(GlassesState.usb_connect);
        GlassesThreadHelper.postMain(() -> {
            if (mUsbCheckCallback != null) {
                mUsbCheckCallback.onConnect();
            }
        });
        LogControl.d("ota finish check success, need to call startSDK.");
    }

    /**
     * 升级开始触发
     * 处理逻辑
     */
    public void otaStart() {
        LogControl.d("current state =" + mGlassesState);
        if (mGlassesState == GlassesState.usb_ota) {
            LogControl.d("current state =" + mGlassesState, "same GlassesState not handle.");
            return;
        }
        // An update can begin only from a live connection. Stopping the SDK before entering
        // usb_ota means a plug-out during the update is ignored by handleUsbDisconnect.
        if (mGlassesState != GlassesState.usb_connect) {
            LogControl.d("current state =" + mGlassesState, "State error , not ota.");
            return;
        }
        if (mNRServiceControl != null) {
            mNRServiceControl.stopSdk();
        }
        changeGlassesState(GlassesState.usb_ota);
    }

    /**
     * 升级结束触发
     * 处理逻辑
     */
    public void otaFinish(boolean otaResult, IOtaFinishUsbCheckCallback callback) {
        LogControl.d("otaResult=" + otaResult);
        // Only an update that otaStart let begin is finished here; a refused start changed nothing.
        if (mGlassesState != GlassesState.usb_ota) {
            LogControl.d("current state =" + mGlassesState, "not ota, not handle.");
            return;
        }

        if (!otaResult) {
            // The state is set directly instead of calling handleUsbDisconnect, which would return
            // early while the state is still usb_ota.
            changeGlassesState(GlassesState.usb_disconnect);
            if (mConnectCallback != null) {
                GlassesThreadHelper.postMain(() -> mConnectCallback.onDisconnect());
            }
            LogControl.d("ota 失败后 自动关闭 sdk");
            if (mNRServiceControl != null) {
                mNRServiceControl.stopSdk();
            }
            return;
        }
        // Replaced on every finish, so a callback of an earlier update is not told again.
        mUsbCheckCallback = callback;
        // Without a callback, the USB recheck is skipped and the state goes straight to
        // usb_connect.
        if (callback == null) {
            LogControl.d("callback=null to success.");
            otaFinishCheckSuccess();
            return;
        }

        // ella (type 1) 直接成功
        if (mGlassesType == 1) {
            LogControl.d("glasses is Ella, to success.");
            otaFinishCheckSuccess();
            return;
        }

        // ota ; mcu 升级等到  onConnect  正常 onUSBPermission 拒绝则走 disconnect
        LogControl.d("change permission to ota finish check ");
        // The swap is undone in mOtaPermissionResult.onConnect once the recheck reports.
        mGlasses.setIPermissionResult(mOtaPermissionResult);

        // 重启试探usb
        changeGlassesState(GlassesState.start_polling);
        // Here polling runs on the calling thread, unlike startGlasses, which posts it to a
        // worker.
        mGlasses.startPolling();
    }

    /**
     * @return 获取NRServiceControl管理类
     */
    public NRServiceControl getNRServiceControl(AbsNRCallback inrCallback) {
        // Only the first call creates the instance. Later calls ignore their argument and return
        // that same object.
        if (mNRServiceControl == null) {
            mNRServiceControl = new NRServiceControl(mContext, inrCallback);
        }
        return mNRServiceControl;
    }

    Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The type is rechecked only while connected. A result of NO_GLASSES triggers the
            // disconnect path and skips the resume.
            if (mGlassesState == GlassesState.usb_connect) {
                // 重新检查眼镜类型，-1 表示眼镜已不在
                mGlassesType = GlassesTypeUtil.checkGlassesType();
                LogControl.e("current glasses is",mGlassesType,"if -1 ,can go callback  disconnect .");
                if (mGlassesType == GlassesType.NO_GLASSES) {
                   handleUsbDisconnect();
                   return;
                }
            }
            // When autoPauseResume is false, lifecycle events still arrive but are not forwarded
            // to the SDK.
            if (!mGlassesConfig.isAutoPauseResume()) {
                LogControl.d("mGlassesConfig .isAutoPauseResume()=", mGlassesConfig.isAutoPauseResume());
                return;
            }

            if (mNRServiceControl != null) {
                mNRServiceControl.onNRResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!mGlassesConfig.isAutoPauseResume()) {
                LogControl.d("mGlassesConfig .isAutoPauseResume()=", mGlassesConfig.isAutoPauseResume());
                return;
            }

            if (mNRServiceControl != null) {
                mNRServiceControl.onNRPause();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * The code casts the application context to Application, which is needed to register activity
     * callbacks.
     */
    private void _registerActivityLifecycle(GlassesState glassesState) {
        if (mContext == null) {
            LogControl.d("context = null");
            return;
        }

        if (glassesState == GlassesState.usb_connect) {
            LogControl.d(glassesState, " to register activity lifecycle");
            // Dropped first, so a connect after an update leaves a single registration.
            ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }

        // Only usb_disconnect unregisters. In usb_ota and start_polling the registration made at
        // connect stays in place, so pause and resume are still forwarded.
        if (glassesState == GlassesState.usb_disconnect) {
            LogControl.d(glassesState, "to unregister activity lifecycle");
            ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }


    /**
     * The usual paths run uninitialized, then start_polling, then usb_connect. An update runs
     * usb_connect, then usb_ota, then start_polling for the recheck, then usb_connect again. An
     * unplug or failure leads to usb_disconnect, from which startGlasses can begin again.
     */
    public enum GlassesState {
        uninitialized,
        start_polling,
        usb_connect,
        usb_disconnect,
        usb_ota,
    }
}
