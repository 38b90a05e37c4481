/*
 * A SurfaceHolder callback that hands each surface lifecycle step, with its Surface, to native
 * code under a handle fixed at construction. Unlike the callback built inside GlassesDisplay, it
 * also forwards format and size changes.
 */
package com.beltetec.sdk.display;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

public class SurfaceListener implements SurfaceHolder.Callback{
    private String Tag = "NRGlassesDisplay";

    /**
     * Starts at 0 but the constructor always overwrites it.
     */
    private long mNativeHandle = 0 ;

    public SurfaceListener(Context context, long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        nativeOnSufaceCreated(mNativeHandle, surfaceHolder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Format is a PixelFormat constant and width and height are in pixels, passed on
        // unchanged.
        nativeOnSurfaceChanged(mNativeHandle, surfaceHolder.getSurface(), format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The Surface is still valid during this call and is released after it returns.
        nativeOnSurfaceDestroyed(mNativeHandle, surfaceHolder.getSurface());
    }

    public native int nativeOnSufaceCreated(long nativeHandle, Surface surface);

    public native int nativeOnSurfaceChanged(long nativeHandle, Surface surface, int format, int width, int height);

    public native int nativeOnSurfaceDestroyed(long nativeHandle, Surface surface);
}
