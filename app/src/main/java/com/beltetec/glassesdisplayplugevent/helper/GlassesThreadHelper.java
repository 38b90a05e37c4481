/*
 * Runs work on background handler threads and on the main thread. A single instance is built on
 * the first get() through the holder class. Its constructor starts one "glasses_thread" looper,
 * which the static post and postDelayThread calls feed, and postMain feeds the main looper. A
 * second "sdk_glasses_thread" looper is created on the first sdkThreadPost or sdkThreadPostDelay
 * call and reused after that. Each remove method clears only the queue of its own handler and does
 * not stop a runnable that is already running.
 */
package com.beltetec.glassesdisplayplugevent.helper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.beltetec.logcontrol.LogControl;

public class GlassesThreadHelper {
    public static final String TAG = GlassesThreadHelper.class.getSimpleName();
    private final Handler mHandler;
    private Handler mSdkHandler;
    private HandlerThread mSdkThread;
    private final Handler mMainHandler;

    private GlassesThreadHelper() {
        // The thread is started before getLooper() is called, so the handler is bound to this
        // thread's looper and not to a missing one.
        HandlerThread thread = new HandlerThread("glasses_thread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
        LogControl.d("thread name = " + thread.getName(), "id = " + thread.getThreadId());
    }

    public static GlassesThreadHelper get() {
        return SInstanceHolder.sInstance;
    }

    public static void post(final Runnable runnable) {
        LogControl.d(get().mHandler.getLooper().getThread().getId());
        get().mHandler.post(runnable);
    }

    public static void postMain(final Runnable runnable) {
        get().mMainHandler.post(runnable);
    }

    public void removeThreadAll() {
        // A null token removes every pending callback and message on the glasses thread.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void removeThreadRunnable(final Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    public static void postDelayThread(final Runnable runnable, long delayTime) {
        LogControl.d("delayTime = " + delayTime);
        get().mHandler.postDelayed(runnable, delayTime);
    }

    /**
     * The holder is loaded only when get() first reads sInstance, so class initialisation builds
     * exactly one instance lazily.
     */
    private static final class SInstanceHolder {
        static final GlassesThreadHelper sInstance = new GlassesThreadHelper();
    }

    /**
     * glasses sdk 内部逻辑使用线程。
     * 后续开发请在此线程管理内部逻辑。
     */
    public void sdkThreadPost(Runnable runnable) {
        LogControl.d("post start.");
        // The SDK thread and handler are created on the first SDK post and kept for later calls.
        if (mSdkThread == null) {
            mSdkThread = new HandlerThread("sdk_glasses_thread");
            mSdkThread.start();
        }
        if (mSdkHandler == null) {
            mSdkHandler = new Handler(mSdkThread.getLooper());
        }
        // The posted object is this wrapper and not the caller's runnable, so only
        // removeAllSdkThreadRunnable can cancel it.
        mSdkHandler.post(() -> {
            runnable.run();
            LogControl.d("post end.");
        });
    }

    /**
     * glasses sdk 内部逻辑使用线程。
     * 后续开发请在此线程管理内部逻辑。
     */
    public void sdkThreadPostDelay(Runnable runnable, long delayTime) {
        LogControl.d("post start.");
        if (mSdkThread == null) {
            mSdkThread = new HandlerThread("sdk_glasses_thread");
            mSdkThread.start();
        }
        if (mSdkHandler == null) {
            mSdkHandler = new Handler(mSdkThread.getLooper());
        }
        mSdkHandler.postDelayed(() -> {
            runnable.run();
            LogControl.d("post end.");
        }, delayTime);
    }

    public void removeAllSdkThreadRunnable() {
        // Before the first SDK post there is no handler and nothing queued, so the call does
        // nothing.
        if (mSdkHandler != null) {
            mSdkHandler.removeCallbacksAndMessages(null);
        }
    }

}
