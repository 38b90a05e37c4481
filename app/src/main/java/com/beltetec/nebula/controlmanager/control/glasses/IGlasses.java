/*
 * Glasses model contract: startPolling looks for its USB devices and reports through a replaceable
 * IPermissionResult.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

public interface IGlasses {

    void startPolling();

    interface IPermissionResult {
        void onUSBPermission(String hasBoot, boolean isGranted);
        void onConnect(boolean isSuc);
    }

    void setIPermissionResult(IPermissionResult iPermissionResult);
}
