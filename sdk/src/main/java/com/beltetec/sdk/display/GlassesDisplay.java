/*
 * Wraps a full-size FrameLayout and a SurfaceView for a glasses display, and tells native code
 * when that view's surface is created or destroyed, using the handle given at construction. The
 * container and the surface view are built separately and exposed through getters; nothing here
 * adds one to the other. The start and stop methods post a native display call to the main thread,
 * at once or after a delay, and log the integer it returns.
 */
package com.beltetec.sdk.display;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GlassesDisplay {
    /**
     * Log tag used by every log call in this class.
     */
    private String Tag = "NRGlassesDisplay";

    private SurfaceView mMainSurfaceView;
    private Activity mActivity;
    /**
     * Handle passed to the surface callbacks; the start and stop methods use the handle given as
     * their own parameter instead.
     */
    private long mNativeHandle;
    private FrameLayout frameLayout;

    public GlassesDisplay(Activity activity, long nativeHandle) {
        mActivity = activity;
        mNativeHandle = nativeHandle;

        frameLayout = new FrameLayout(activity);
        // MATCH_PARENT on both axes makes the container fill whatever parent it is placed in.
        FrameLayout.LayoutParams containerParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(containerParams);

        mMainSurfaceView = new SurfaceView(mActivity);
        SurfaceHolder mainSurfacesHolder = mMainSurfaceView.getHolder();
        // Registered in the constructor, before the view can be attached to a window, so the first
        // surfaceCreated is not missed.
        mainSurfacesHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                nativeOnControllerSufaceCreate(mNativeHandle, surfaceHolder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Android frees the surface once this callback returns, so native code has to
                // finish using it within the call.
                nativeOnControllerSufaceDestroy(mNativeHandle, surfaceHolder.getSurface());
            }
        });
    }
    public SurfaceView getSurfaceView(){
        return mMainSurfaceView;
    }
    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void startDisplay(long nativeHandle) {
        // runOnUiThread runs the task at once when already on the UI thread, otherwise it is
        // queued; the view argument is always null here.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int ret = nativeRunOnGlassesDisplay(nativeHandle, null);
                Log.d(Tag, "startDisplay: " + ret);
            }
        });
    }

    public void startDisplayDelay(long nativeHandle, long delay_ms) {
        // A Handler on the main looper makes the delayed task run on the UI thread, as
        // startDisplay's does; for example, a delay_ms of 500 runs it about half a second after
        // posting.
        Handler handler = new Handler(mActivity.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int ret = nativeRunOnGlassesDisplay(nativeHandle, null);
                Log.d(Tag,"startDisplayDelay: " + ret);
            }
        }, delay_ms);
    }

    public void stopDisplay(long nativeHandle) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int ret = nativeRunOnGlassesDisplay(nativeHandle, null);
                Log.d(Tag,"stopDisplay: " + ret);
            }
        });
    }
    /**
     * JNI binds these methods by package, class and method name, so renaming or moving any of them
     * breaks the native link.
     */
    public native int nativeOnControllerSufaceCreate(long nativeHandle, Surface surface);
    public native int nativeOnControllerSufaceDestroy(long nativeHandle, Surface surface);
    public native int nativeRunOnGlassesDisplay(long nativeHandle, View view);
}
