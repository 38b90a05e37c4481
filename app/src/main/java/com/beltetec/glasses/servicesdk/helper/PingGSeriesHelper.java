/*
 * Decides whether G-series glasses are reachable by repeatedly pinging their address on a
 * dedicated HandlerThread. waitPingGlasses answers at once with false when no glasses type is
 * found, or with true for glasses that are not G-series. Otherwise it stores the callback, listens
 * for unplug and posts the ping runnable. That runnable retries until a ping succeeds (true), the
 * total time passes (false) or an exception occurs (false). Each of these outcomes, and an unplug,
 * runs onRelease, which cancels pending pings and drops the listener; an unplug gives no callback.
 * mCallback and mStartPingTime are written on the caller's thread and read on the ping thread.
 */
package com.beltetec.glasses.servicesdk.helper;

import android.os.Handler;
import android.os.HandlerThread;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;
import com.beltetec.logcontrol.LogControl;

import java.util.concurrent.TimeUnit;

public class PingGSeriesHelper {
    private HandlerThread mSdkThread;
    private Handler mSdkHandler;
    /**
     * Milliseconds to wait before retrying after a failed ping.
     */
    private long PING_DELAY = 200;
    // The glasses' address on their USB network, and the interface it is reached through; the
    // settings glasses.ping.address and glasses.ping.interface point them elsewhere.
    private final String IP_ADDRESS = System.getProperty("glasses.ping.address", "169.254.2.1");
    private final String PING_INTERFACE = System.getProperty("glasses.ping.interface", "eth0");
    /**
     * Window of 5000 ms, measured from mStartPingTime, after which the wait reports failure.
     */
    private long PING_TOTAL_TIME = 5*1000;
    private long mStartPingTime = 0;

    /**
     * The thread starts here, so the handler exists before any wait or post call; on a new
     * instance both null checks always pass.
     */
    public PingGSeriesHelper() {
        if (mSdkThread == null) {
            mSdkThread = new HandlerThread("ping_sdk_glasses_thread");
            mSdkThread.start();
        }
        if (mSdkHandler == null) {
            mSdkHandler = new Handler(mSdkThread.getLooper());
        }
    }

    public interface PingCallback {
        void onPingResult(boolean success);
    }


    private PingCallback mCallback;

    /*
     * 通过ping 判断是否连接眼镜，应用启动后需要判断至少五秒，如果超过五秒还未ping上，则失败
     * */
    public void waitPingGlasses(PingCallback callback) {
        LogControl.d("waitPingGlasses");
        int eglassesType = GlassesInitSetting.getInstance().checkGlassesType();
        // A negative type means no glasses are recognized. The callback then runs synchronously on
        // the caller's thread.
        if(eglassesType<0){
            LogControl.d("not glasses type");
            callback.onPingResult(false);
            return;
        }
        boolean isGSeriesGlasses = GlassesInitSetting.getInstance().isGSeriesGlasses();
        //非G系列直接返回true
        if(!isGSeriesGlasses){
            LogControl.d("waitPingGlasses: not G series glasses");
            callback.onPingResult(true);
            return;
        }

        // Each call restarts the window and replaces mCallback, so an earlier caller still waiting
        // never gets a result.
        mStartPingTime = System.currentTimeMillis();
        mCallback = callback;
        //先进行移除...
        mSdkHandler.removeCallbacks(mRunnablePing);
        //添加插拔监听眼镜移除的消息...
        GlassesInitSetting.getInstance().unregisterIUsbPlugEvent(mIUsbPlugEvent);
        // This follows the removal of pending pings and an unregister, so repeated calls keep one
        // ping chain and one listener.
        GlassesInitSetting.getInstance().registerIUsbPlugEvent(mIUsbPlugEvent);

        // The first attempt runs on the ping thread, and the caller returns at once.
        mSdkHandler.post(mRunnablePing);
    }

    private void onRelease() {
        //移除本地添加到消息...
        mSdkHandler.removeCallbacks(mRunnablePing);
        //移除插拔眼镜的广播监听...
        GlassesInitSetting.getInstance().unregisterIUsbPlugEvent(mIUsbPlugEvent);

        LogControl.d("onRelease");
    }

    private final IGlassesEvent.IUsbPlugEvent mIUsbPlugEvent = new IGlassesEvent.IUsbPlugEvent() {
        @Override
        public void onPlugIn(int type) {

        }
        @Override
        public void onPlugOut() {
            LogControl.d(" stop ping");
            onRelease();
        }
    };
    private final Runnable mRunnablePing = new Runnable() {
        @Override
        public void run() {
            try {
                LogControl.d("start ping");
                // Sends one echo out of the configured interface and lets ping wait up to one
                // second for the reply.
                Process process = Runtime.getRuntime().exec("ping -I " + PING_INTERFACE + " -c 1 -W 1 " + IP_ADDRESS);
                // Only 200 ms is allowed here, so a reply slower than that counts as a failure.
                // Exit code 0 means a reply arrived.
                final boolean inTime = process.waitFor(200, TimeUnit.MILLISECONDS);
                boolean ping_value = inTime && process.exitValue() == 0;
                // Ends a ping still running and closes its streams before the next attempt.
                process.destroy();
                LogControl.d("ping result: " + ping_value);

                // The window is checked after the attempt, so a ping that succeeds after 5000 ms
                // still reports false. For example, an attempt finishing at 5100 ms reports false.
                if (System.currentTimeMillis() - mStartPingTime > PING_TOTAL_TIME) {
                    LogControl.d("ping: timeout to callback.");
                    if (mCallback != null) {
                        mCallback.onPingResult(false);
                    }
                    onRelease();
                } else {
                    if (ping_value) {
                        LogControl.d("PingSuccess: success to callback.");
                        if (mCallback != null) {
                            mCallback.onPingResult(true);
                        }
                        onRelease();
                    } else {
                        // Each retry comes about 200 ms after the previous attempt ends, plus up
                        // to 200 ms of waiting.
                        mSdkHandler.postDelayed(mRunnablePing, PING_DELAY);
                    }
                }


            } catch (Exception e) {
                // A failure to start or wait for the process ends the wait with false rather than
                // retrying.
                e.printStackTrace();
                LogControl.d("failed to callback.", e.getMessage());
                if (mCallback != null) {
                    mCallback.onPingResult(false);
                }
                onRelease();
            }
        }
    };


    /**
     * 在 ping 线程上执行任务
     *
     * @param runnable 任务
     */
    public void post(Runnable runnable) {
        // The runnable queues on the same looper as the pings, so it runs after attempts already
        // queued.
        LogControl.d(" post thread : " + runnable);
        mSdkHandler.post(runnable);
    }
}
