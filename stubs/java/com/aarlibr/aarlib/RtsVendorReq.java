package com.aarlibr.aarlib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Handler;

import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the audio chip's firmware tool (a vendor library that can't be had here).
 * The stand-in audio chip runs the firmware version set by -Dglasses.audio (without ".rfw").
 * A firmware image is the text of its own version, e.g. "4.119.0000-0002.0025"; the chip takes
 * such an image and runs it from then on, and refuses anything else.
 */
public class RtsVendorReq {
    private static String sVersion;

    private static synchronized String version() {
        if (sVersion == null) {
            sVersion = System.getProperty("glasses.audio", "4.119.0000-0002.0024");
        }
        return sVersion;
    }

    public static String RsAudio_GetDevFwVer(UsbDeviceConnection connection) {
        return version();
    }

    public static int RsAudio_FwDl(UsbDeviceConnection connection, UsbInterface usbInterface,
            UsbDevice device, byte[] firmware, Handler handler, Object callback) {
        String image = new String(firmware, StandardCharsets.US_ASCII).trim();
        if (connection == null || !image.matches("\\d+\\.\\d+\\.\\d{4}-\\d{4}\\.\\d{4}")) {
            return -1;
        }
        synchronized (RtsVendorReq.class) {
            sVersion = image;
        }
        return 0;
    }
}
