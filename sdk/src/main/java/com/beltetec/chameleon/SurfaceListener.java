/*
 * Forwards each SurfaceTexture frame-available callback to native code, together with the two
 * handles fixed at construction, so that the native side can find its receiver for that surface.
 */
package com.beltetec.chameleon;

import android.graphics.SurfaceTexture;

public class SurfaceListener implements SurfaceTexture.OnFrameAvailableListener {
    private long nativeHandle;
    private long userData;

    public SurfaceListener(long nativeHandle, long objectHandle) {
        this.nativeHandle = nativeHandle;
        this.userData = objectHandle;

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        nativeOnSurfaceFrameAvailale(nativeHandle, userData, surfaceTexture);
    }

    private native void nativeOnSurfaceFrameAvailale(long nativeHandle,
                                                     long objectHandle,
                                                     SurfaceTexture surfaceTexture);
}
