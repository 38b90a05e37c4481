/*
 * Callback that reports one glasses state from a fixed set covering connection, permissions,
 * updates and SDK setup.
 */
package com.beltetec.glassescontrol.manager.callback;

public interface IGlassesStatus {
  void onGlassesStatus(Status glasses);

  enum Status {
    displayAdd, connect, otaRunning, hasOta, usbPermission, runPermission, disconnect, sdkSuccess, sdkFailed, mrAppNotInstalled
  }
}
