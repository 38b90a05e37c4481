/*
 * Chooses and opens one input device, either the BLE controller or handset touch, and sends its
 * events to a caller callback or, in native setup, into the native handle through Utils. A reset
 * request sets a flag under a lock, and the next 3DoF event clears the flag and resets the device
 * on the callback's thread. setUp(Object) or a native setup must run before reset(), because those
 * create the lock.
 */
package com.beltetec.sdk.controller;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Controller{


    private static final String TAG = "NRControllerJAVA";

    private Context mContext;
    private Device mDevice;
    private long mNativeHandle;

    private Object resetLock;
    private boolean needResetAlgorithm;

    /**
     * Calling the Context overload directly leaves resetLock null.
     */
    public void setUp(Object context) {
        resetLock = new Object();
        needResetAlgorithm = false;
        setUp((Context)context, null);
    }

    public void setUp(Context context, IControllerEventCallback iControllerEventCallback) {
        mContext = context;
        if (iControllerEventCallback == null) {
            Log.w(TAG, "NRController setup none callback");
            iControllerEventCallback = new IControllerEventCallback() {
                @Override
                public void on3DFEvent(Bundle bundle) {

                }

                @Override
                public void onTouchEvent(Bundle bundle) {

                }
            };
        }

        // Tries the BLE controller first. If it does not open, it is closed and handset touch is
        // opened instead, without checking the result.
        mDevice = new Oreo(mContext, iControllerEventCallback);
        if (!mDevice.open()) {
            mDevice.close();
            Log.w(TAG, "Oreo init faild and use handset.2");
            mDevice = new HandsetTouch(mContext, iControllerEventCallback);
            mDevice.open();
        }
    }

    public void setUpNativeEx(Context context, long handler, int controller_use_type) {
        mContext = context;
        mNativeHandle = handler;
        resetLock = new Object();
        needResetAlgorithm = false;

        IControllerEventCallback iControllerEventCallback = new IControllerEventCallback() {
            @Override
            public void on3DFEvent(Bundle bundle) {
                // Each event's "data_event" bytes are forwarded before any pending reset is
                // applied, so the reset takes effect after that sample.
                Utils.doSend3dfData(mNativeHandle, bundle.getByteArray("data_event"));
                synchronized (resetLock) {
                    if (needResetAlgorithm) {
                        needResetAlgorithm = false;
				mDevice.reset();
			}
                }
            }

            @Override
            public void onTouchEvent(Bundle bundle) {
                Utils.doSendTouchData(mNativeHandle, bundle.getByteArray("touch_event"));
            }
        };

        // 0: handset, 1: BLE controller, 2: default choice
        if (controller_use_type == 0) {
            mDevice = new HandsetTouch(mContext, iControllerEventCallback);
        } else if (controller_use_type == 1) {
            mDevice = new Oreo(mContext, iControllerEventCallback);
        }else{
            // Both branches create the BLE controller. The preference matters only for the
            // fallback after a failed open.
            if(Preference.isOnlyUseOreo()){
                mDevice = new Oreo(mContext, iControllerEventCallback);
            }else {
                mDevice = new Oreo(mContext, iControllerEventCallback);
            }
        }

        if (mDevice.open()) {
            Log.i(TAG, "open device:" + controller_use_type +" success.");
        } else {
            Log.w(TAG, "open device:" + controller_use_type +" failed.");
            mDevice.close();
            // Falls back to handset touch only for type 2, and only when the preference does not
            // restrict use to the BLE controller. For example, a failed type 1 leaves the closed
            // device in place.
            if (!Preference.isOnlyUseOreo() && controller_use_type == 2) {
                Log.i(TAG, "try to use handset");
                mDevice = new HandsetTouch(mContext, iControllerEventCallback);
                mDevice.open();
            }
        }
    }

    public void setUpNative(Context context, long handler) {
        setUpNativeEx(context, handler, 2);
    }

    public void close() {
        if (mDevice != null) {
            mDevice.close();
        }
    }

    /**
     * Only sets the flag. The reset runs in the next 3DoF callback, so it never happens if no
     * events arrive.
     */
    public void reset() {
        synchronized (resetLock) {
            needResetAlgorithm = true;
        }
    }

    public int getFunction() {
        return mDevice.getFunction();
    }

    public int getControllerType() {
        return mDevice.getDataType();
    }

    public void vibrate(long ms, float frequency, float sma) {
        mDevice.hapticVibrate(ms,frequency, sma);
    }

    public void vibrate(byte[] b) {
        mDevice.hapticVibrate(b);
    }

    public String getVersion() {
        return mDevice.getVersion();
    }

}
