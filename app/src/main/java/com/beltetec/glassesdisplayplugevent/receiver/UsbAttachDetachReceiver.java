/*
 * Forwards USB device attach and detach broadcasts to the UsbAttachDetachHelper singleton as whole
 * intents; the receiver itself does not check which action arrived.
 */
package com.beltetec.glassesdisplayplugevent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import com.beltetec.glassesdisplayplugevent.plug.UsbAttachDetachHelper;

/**
 * Hands USB attach and detach broadcasts to UsbAttachDetachHelper.
 */
public class UsbAttachDetachReceiver extends BroadcastReceiver {

    /**
     * Register the receiver with this filter, which admits only the attach and detach actions.
     */
    public static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbAttachDetachHelper.getInstance().onReceive(intent);
    }
}
