/*
 * Base for the input devices that Controller drives. Subclasses implement open, close, reset and a
 * capability mask, and report data through the callback given at construction. The haptic,
 * head-pose and version methods default to doing nothing or returning a fixed string, so a
 * subclass overrides only what it supports.
 */
package com.beltetec.sdk.controller;

import android.content.Context;

abstract public class Device {

    /**
     * Single-bit flags combined with OR in getFunction; for example position and gyro give 1|4 =
     * 5.
     */
    public static final int NR_CONTROLLER_AVAILABLE_STATE_NONE = 0;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_POSITION = 1<<0;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_ROATATION = 1<<1;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_GYRO = 1<<2;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_ACCEL = 1<<3;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_MAG = 1<<4;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_BATTERY_LEVEL = 1<<5;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_CHARGING = 1<<6;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_RECENTER = 1<<7;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE = 1<<8;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_TIMESTAMP = 1<<9;

    /**
     * Value HandsetTouch stores in mType; the default type is 0.
     */
    public static final  int HANDSET = 1;

    int mType = 0;
    Context mContext;
    /**
     * Receives the device's event bundles, keyed by the names in IControllerEventCallback.
     */
    protected IControllerEventCallback callback;

    Device(Context context, IControllerEventCallback callback) {
        mContext = context;
        this.callback = callback;
    }

    abstract boolean open();
    abstract void close();

    abstract int getFunction();

    abstract void reset();

    void setHmdRotPos(byte[] buffer) {

    }

    void hapticVibrate(long duration, float frequency, float amplitude) {

    }

    void hapticVibrate(byte[] buffer) {

    }

    int getDataType() {
        return mType;
    }

    String getVersion() {
        return "default version";
    }
}
