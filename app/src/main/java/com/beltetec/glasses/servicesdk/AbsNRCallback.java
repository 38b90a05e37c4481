/*
 * Supplies empty default handlers for the glasses control callback interface, so a subclass
 * overrides only the events it cares about; by default a service method error is only logged.
 */
package com.beltetec.glasses.servicesdk;

import com.beltetec.glasses.api.Control;
import com.beltetec.logcontrol.LogControl;

public abstract class AbsNRCallback implements Control.INRControlCallback {
    @Override
    public void onClientCountChanged(int runCount, int pauseCount) {

    }

    @Override
    public void onGlassesEvent(int category_id, int event_id, int time_offset, int param_1, int param_2, byte[] description) {

    }

    @Override
    public void onGlassesAction(int type, int param, int param2, long time_nanos) {

    }

    /**
     * This is not an interface override; by default it only logs the numeric error code, with no
     * tag, and subclasses may replace it.
     */
    public void onServiceMethodError(int errorCode){
        LogControl.d(errorCode);
    }

}
