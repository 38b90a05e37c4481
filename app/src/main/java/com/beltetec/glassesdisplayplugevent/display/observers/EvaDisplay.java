/*
 * Display observer for the "eva" product, built on DisplayManager's Display3566Listener. Only the
 * onDisplay3566Added and onDisplay3566Removed callbacks are forwarded to IDisplayListener. The
 * standard added, changed and removed callbacks only log, so on this device changes never reach
 * the listener and plug events come only from the 3566 pair.
 */
package com.beltetec.glassesdisplayplugevent.display.observers;

import android.content.Context;
import android.hardware.display.DisplayManager;

import com.beltetec.logcontrol.LogControl;

public class EvaDisplay extends AbsDisplay {

    private final DisplayManager.Display3566Listener mDisplay3566Listener = new DisplayManager.Display3566Listener() {
        @Override
        public void onDisplay3566Added(int displayId) {
            LogControl.i("onDisplay3566Added: displayId=" + displayId);
            // The listener comes from the constructor and may be null, in which case events are
            // only logged.
            if (mIDisplayListener != null) {
                mIDisplayListener.onDisplayAdd(displayId);
            }
        }

        @Override
        public void onDisplay3566Removed(int displayId) {
            LogControl.i("onDisplay3566Removed: displayId=" + displayId);
            if (mIDisplayListener != null) {
                mIDisplayListener.onDisplayRemove(displayId);
            }
        }

        @Override
        public void onDisplayAdded(int displayId) {
            LogControl.i("onDisplayAdded: displayId=" + displayId);
        }

        @Override
        public void onDisplayChanged(int displayId) {
            LogControl.i("onDisplayChanged: displayId=" + displayId);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            LogControl.i("onDisplayRemoved: displayId=" + displayId);
        }
    };

    public EvaDisplay(Context context, IDisplayListener listener) {
        super(context, listener);
    }

    @Override
    public void attach() {
        LogControl.d("attach");
        // The same listener object is registered here and unregistered in detach, so both must be
        // called on this instance, in that order.
        mDisplayManager.registerDisplayListener(mDisplay3566Listener, null);
    }

    @Override
    public void detach() {
        LogControl.d("detach");
        mDisplayManager.unregisterDisplayListener(mDisplay3566Listener);
    }
}
