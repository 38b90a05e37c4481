/*
 * Takes the USB permission broadcast, reads the grant flag and the device from its extras, and
 * passes both to the permission helper singleton on the glasses thread instead of the broadcast
 * thread.
 */
package com.beltetec.nebula.controlmanager.control.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;

public class UsbPermissionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    LogControl.d("onReceive action = ", intent.getAction());
    // If the "permission" extra is missing, the request counts as denied.
    boolean granted = intent.getBooleanExtra("permission", false);
    UsbDevice usbDevice = intent.getParcelableExtra("device");
    GlassesThreadHelper.post(() -> UsbPermissionHelper.getInstance().notifyOnGrantedResult(granted, usbDevice));
  }
}
