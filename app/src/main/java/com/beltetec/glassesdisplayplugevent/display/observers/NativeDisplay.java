/*
 * Default display observer that registers a standard DisplayManager.DisplayListener. It forwards
 * each added, removed and changed display id to the IDisplayListener given at construction, and
 * skips the call when that listener is null.
 */
package com.beltetec.glassesdisplayplugevent.display.observers;

import android.content.Context;
import android.hardware.display.DisplayManager;

import com.beltetec.logcontrol.LogControl;

public class NativeDisplay extends AbsDisplay {

    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            LogControl.i("onDisplayAdded: displayId=" + displayId);
            if (mIDisplayListener != null) {
                mIDisplayListener.onDisplayAdd(displayId);
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            LogControl.i("onDisplayRemoved: displayId=" + displayId);
            if (mIDisplayListener != null) {
                mIDisplayListener.onDisplayRemove(displayId);
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
            LogControl.i("onDisplayChanged: displayId=" + displayId);
            if (mIDisplayListener != null) {
                mIDisplayListener.onDisplayChanged(displayId);
            }
        }
    };

    public NativeDisplay(Context context, IDisplayListener listener) {
        super(context, listener);
    }

    @Override
    public void attach() {
        LogControl.d("attach");
        // A null Handler makes DisplayManager deliver callbacks on the Looper of the thread that
        // calls attach, so that thread also runs the helper's add and remove handling.
        mDisplayManager.registerDisplayListener(mDisplayListener, null);
    }

    @Override
    public void detach() {
        LogControl.d("detach");
        // Unregisters the same listener object that attach registered, after which no further ids
        // are forwarded.
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
    }
}
