/*
 * Encodes ints and floats as little-endian byte arrays for frames and passes finished frames to
 * native code by handle.
 */
package com.beltetec.sdk.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the bytes of the data frames and hands the frames to the native handle. Every value is
 * written little-endian.
 */
public class Utils {
    private static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;

    public static byte[] float2byte(float value, int length) {
        // The buffer is at least four bytes long. The float fills the first four bytes and any
        // extra length stays zero, so length 6 gives the four float bytes followed by two zeros.
        return ByteBuffer.allocate(Math.max(length, 4)).order(ORDER).putFloat(value).array();
    }

    public static byte[] getBytes(int value) {
        return ByteBuffer.allocate(4).order(ORDER).putInt(value).array();
    }

    public static native void doSend3dfData(long handle, byte[] data);

    public static native void doSendTouchData(long handle, byte[] data);
}
