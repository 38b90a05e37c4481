/*
 * Forwards a dialog's show and cancel events to native code, tagging each with the handle fixed at
 * construction.
 */
package com.beltetec.sdk.display;

import android.content.DialogInterface;

public class GlassesListener implements DialogInterface.OnCancelListener,
        DialogInterface.OnShowListener{

    private long mNativeHandle;

    public GlassesListener(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        nativeGlassesDisplayOnShow(mNativeHandle);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        nativeGlassesDisplayOnCancel(mNativeHandle);
    }

    /**
     * JNI looks these up by class and method name, so a rename breaks the native link.
     */
    public native int nativeGlassesDisplayOnShow(long nativeHandle);

    public native int nativeGlassesDisplayOnCancel(long nativeHandle);
}
