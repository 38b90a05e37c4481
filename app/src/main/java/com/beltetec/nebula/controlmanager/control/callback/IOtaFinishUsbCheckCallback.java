/*
 * One-method callback interface; onConnect takes no arguments and returns nothing.
 */
package com.beltetec.nebula.controlmanager.control.callback;

public interface IOtaFinishUsbCheckCallback {
    void onConnect();
}
