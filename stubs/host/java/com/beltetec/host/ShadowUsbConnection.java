package com.beltetec.host;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * HOST STAND-IN: each opened USB connection gets its own file descriptor number, as the kernel
 * gives it (Robolectric's connection has none).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection extends ShadowUsbDeviceConnection {
    private static final AtomicInteger sNextFd = new AtomicInteger(100);
    private final int mFd = sNextFd.getAndIncrement();

    @Implementation
    protected int getFileDescriptor() {
        // A count from 100, not an open descriptor as on Android.
        return mFd;
    }
}
