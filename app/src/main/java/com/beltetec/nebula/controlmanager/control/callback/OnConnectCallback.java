package com.beltetec.nebula.controlmanager.control.callback;

/**
 * Connection lifecycle listener. AbstractConnectCallback logs all of these except onConnect and
 * onDisconnect. The boolean comes first in onRunPermission but last in onUSBPermission.
 */
public interface OnConnectCallback {
    /**
     *  connect completion callback
     *
     */
    void onConnect();

    /**
     *  disconnect completion callback
     *
     */
    void onDisconnect();

    /**
     *  glasses_type
     *
     */
    void onGlassesType(int glassesType);

    /**
     *  hardware To 2D
     *
     */
    void onHardwareTo2D();

    /**
     * usb device permission runtime callback
     */
    void onRunPermission(boolean isGranted, String deviceName);
    
    /**
     * usb permission callback
     * @param type device type description, may be empty
     * @param success whether the permission was granted
     */
    void onUSBPermission(String type, boolean success);
}
