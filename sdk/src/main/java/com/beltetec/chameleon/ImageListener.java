/*
 * Forwards each ImageReader image-available callback to native code, together with the two handles
 * fixed at construction, so that the native side can find its receiver.
 */
package com.beltetec.chameleon;

import android.media.ImageReader;

public class ImageListener  implements ImageReader.OnImageAvailableListener {
    private long nativeHandle;
    private long userData;

    public ImageListener(long nativeHandle, long objectHandle) {
        this.nativeHandle = nativeHandle;
        this.userData = objectHandle;
    }
    @Override
    public void onImageAvailable(ImageReader imageReader) {
        nativeOnImageAvailale(nativeHandle, userData, imageReader);
    }

    private native void nativeOnImageAvailale(long nativeHandle,
                                              long objectHandle,
                                              ImageReader imageReader);
}
