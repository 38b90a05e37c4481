/*
 * Chooses the display observer once, at construction, from Build.PRODUCT: EvaDisplay when it is
 * "eva", NativeDisplay otherwise. attach and detach are passed straight to that delegate, which
 * reports to the same listener.
 */
package com.beltetec.glassesdisplayplugevent.display.observers;

import android.content.Context;
import android.os.Build;

import com.beltetec.logcontrol.LogControl;

public class BaseDisplay extends AbsDisplay {

    private final AbsDisplay mAbsDisplay;

    public BaseDisplay(Context context, IDisplayListener listener) {
        super(context, listener);
        if (Build.PRODUCT.equals("eva")) {
            LogControl.w("attach: current device is eva.");
            mAbsDisplay = new EvaDisplay(context, listener);
        } else {
            mAbsDisplay = new NativeDisplay(context, listener);
        }
    }

    @Override
    public void attach() {
        mAbsDisplay.attach();
    }

    @Override
    public void detach() {
        mAbsDisplay.detach();
    }
}
