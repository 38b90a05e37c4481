package com.beltetec.host;

import static org.robolectric.Shadows.shadowOf;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HOST STAND-IN: the system's USB permission dialog. It answers each request as the user would
 * (userGrants), grants the permission when the user does, and sends the app's PendingIntent with
 * the device and the answer, as Android does.
 */
@Implements(UsbManager.class)
public class ShadowUsbSystem extends ShadowUsbManager {
    /** The user's answer in the permission dialog. */
    public static volatile boolean userGrants = true;
    /** The action of every permission request, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        requests.add(shadowOf(pendingIntent).getSavedIntent().getAction());
        // The answer is the userGrants flag, with no dialog or wait; on Android the system shows a
        // dialog and the PendingIntent fires only after the user picks.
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
