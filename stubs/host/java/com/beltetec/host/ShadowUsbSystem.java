package com.beltetec.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * HOST STAND-IN: the system's USB permission dialog. It answers each request as the user would
 * (userGrants), grants the permission when the user does, and sends the app's PendingIntent with
 * the device and the answer, as Android does.
 */
@Implements(UsbManager.class)
public class ShadowUsbSystem extends ShadowUsbManager {
    /** The user's answer in the permission dialog. */
    public static volatile boolean userGrants = true;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        boolean granted = userGrants;
        if (granted) {
            grantPermission(device);
        }
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
