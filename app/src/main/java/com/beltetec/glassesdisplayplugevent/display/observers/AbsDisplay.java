/*
 * Base for the platform display observers. It stores the forwarding listener and the
 * DisplayManager, and subclasses start and stop their system callbacks in attach and detach.
 */
package com.beltetec.glassesdisplayplugevent.display.observers;

import android.content.Context;
import android.hardware.display.DisplayManager;

public abstract class AbsDisplay {
    protected DisplayManager mDisplayManager;
    protected IDisplayListener mIDisplayListener;

    public AbsDisplay(Context context, final IDisplayListener listener) {
        mIDisplayListener = listener;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public abstract void attach();

    public abstract void detach();
}
