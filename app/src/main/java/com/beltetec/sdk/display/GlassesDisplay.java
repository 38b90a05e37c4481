/*
 * Wraps a SurfaceView and a full-size FrameLayout for an Activity and forwards the surface's
 * lifecycle to native code identified by a handle. The constructor registers a holder callback, so
 * surface creation and destruction reach the native create and destroy methods with the handle
 * given at construction. The start and stop methods instead take a handle per call and run
 * nativeRunOnGlassesDisplay on the main thread with a null view.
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
    private String Tag = "NRGlassesDisplay";
    private Activity mActivity;
    private SurfaceView mMainSurfaceView;
    /**
     * Captured once in the constructor and read only by the surface callbacks; the display methods
     * use their own handle argument instead.
     */
    private long mNativeHandle;
    private FrameLayout frameLayout;

    public GlassesDisplay(Activity activity, long nativeHandle) {
        this.mActivity = activity;
        this.mNativeHandle = nativeHandle;
        this.frameLayout = new FrameLayout(activity);
        this.frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.mMainSurfaceView = new SurfaceView(mActivity);
        // The holder calls these on the UI thread, and the Surface passed to native code is valid
        // only between create and destroy.
        this.mMainSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                nativeOnControllerSufaceCreate(mNativeHandle, holder.getSurface());
            }

            // Size and format changes are not forwarded to native code.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                nativeOnControllerSufaceDestroy(mNativeHandle, holder.getSurface());
            }
        });
    }

    public SurfaceView getSurfaceView() {
        return this.mMainSurfaceView;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public native int nativeRunOnGlassesDisplay(long nativeHandle, View view);

    public native int nativeOnControllerSufaceCreate(long nativeHandle, Surface surface);

    public native int nativeOnControllerSufaceDestroy(long nativeHandle, Surface surface);

    public void startDisplay(long handle) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The native return code is only logged, never checked.
                int ret = nativeRunOnGlassesDisplay(handle, null);

                Log.d(Tag, "startDisplay: " + ret);
            }
        });
    }

    public void startDisplayDelay(long handle, long delay_ms) {
        // Posting to the main looper runs the native call on the UI thread after delay_ms
        // milliseconds, matching startDisplay.
        Handler mainHandler = new Handler(mActivity.getMainLooper());

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int ret = nativeRunOnGlassesDisplay(handle, null);

                Log.d(Tag, "startDisplayDelay: " + ret);

            }
        }, delay_ms);
    }

    public void stopDisplay(long handle) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int ret = nativeRunOnGlassesDisplay(handle, null);
                Log.d(Tag, "stopDisplay: " + ret);
            }
        });
    }
}
