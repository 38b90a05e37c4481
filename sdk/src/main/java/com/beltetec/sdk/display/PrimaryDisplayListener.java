/*
 * Passes each display-manager event to a single native method, together with the display id and a
 * numeric code that tells added, removed and changed apart.
 */
package com.beltetec.sdk.display;

import android.hardware.display.DisplayManager;

public class PrimaryDisplayListener implements DisplayManager.DisplayListener {

    private long mNativeHandle;
    public PrimaryDisplayListener(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        // Event codes used here: 1 added, 2 removed, 3 changed; the native side separates events
        // only by this number.
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 1);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 2);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        nativePrimaryDisplayEvent(mNativeHandle, displayId, 3);
    }

    public native int nativePrimaryDisplayEvent(long nativeHandle, int displayId, int event);
}
