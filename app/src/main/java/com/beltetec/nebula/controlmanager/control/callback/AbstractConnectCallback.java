/*
 * Base for connect callbacks that only logs the glasses type, the switch to 2D and both permission
 * results, leaving onConnect and onDisconnect for subclasses to implement.
 */
package com.beltetec.nebula.controlmanager.control.callback;

import com.beltetec.logcontrol.LogControl;

public abstract class AbstractConnectCallback implements OnConnectCallback {
    @Override
    public void onGlassesType(int glassesType) {
        LogControl.d(glassesType);
    }

    @Override
    public void onHardwareTo2D() {
        LogControl.d("onHardwareTo2D");
    }

    @Override
    public void onUSBPermission(String deviceType, boolean isGranted) {
        LogControl.d(deviceType, isGranted);
    }

    @Override
    public void onRunPermission(boolean isGranted, String deviceName) {
        LogControl.d(isGranted, deviceName);
    }
}
