/*
 * Chooses which input device backs the controller and routes its events either to a caller's
 * callback or to a native handle. setUp tries the Oreo device first and switches to the phone
 * screen through HandsetTouch if open fails. setUpNativeEx picks a device by controller_use_type
 * and forwards data to native code through Utils. reset only sets a flag under resetLock, and the
 * device's reset runs on the next 3DF event. The other methods delegate to the chosen device, so
 * one of the setUp methods must run first.
 */
package com.beltetec.sdk.controller;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Controller {
    private static final String TAG = "NRControllerJAVA";

    private Context mContext;
    private Device mDevice;
    /**
     * Handle passed to the Utils send methods; only setUpNativeEx sets it.
     */
    private long mNativeHandle;
    /**
     * Guarded by resetLock; reset sets it, and the event thread clears it when it carries out the
     * reset.
     */
    private boolean needResetAlgorithm;
    private Object resetLock = new Object();


    public void setUp(Object context) {
        resetLock = new Object();
        needResetAlgorithm = false;
        // The cast throws ClassCastException if the object is not a Context.
        setUp((Context)context, null);
    }

    // 外设的初始化，优先使用oreo，如果失败，则使用手机屏幕
    public void setUp(Context context, IControllerEventCallback callback) {

        mContext = context;
        // if callback not set, use empty callback
        if (callback == null) {
            Log.w(TAG,"NRController setup none callback");
            callback = new IControllerEventCallback() {
                @Override
                public void on3DFEvent(Bundle eventData) {

                }

                @Override
                public void onTouchEvent(Bundle eventData) {

                }
            };
        }

        // 先尝试初始化Oreo蓝牙，如果成功，使用Oreo
        mDevice = new Oreo(mContext, callback); // 尝试开启Oreo的蓝牙

        // A device whose open failed is closed before the replacement is created, so anything it
        // set up is released.
        if(!mDevice.open()) {
            mDevice.close();
            Log.w(TAG, "Oreo init faild and use handset.2");
            mDevice = new HandsetTouch(mContext, callback); // 使用Handset手机屏幕
            mDevice.open();
        }
    }

    // 事件数据转发到native句柄
    public void setUpNativeEx(Context context, long native_handle, final int controller_use_type) {

        mContext = context;
        mNativeHandle = native_handle;
        resetLock = new Object();
        needResetAlgorithm = false;
        IControllerEventCallback callback = new IControllerEventCallback() {
            @Override
            public void on3DFEvent(Bundle eventData) {
                // The payload is passed through unchanged; its layout is set by the device that
                // fills it.
                byte[] posrot = eventData.getByteArray(DATA_EVENT);
                Utils.doSend3dfData(mNativeHandle, posrot);
                // Testing and clearing under the lock means several reset calls before one event
                // lead to a single device reset.
                synchronized (resetLock) {
                    if (needResetAlgorithm) {
                        needResetAlgorithm = false;
                        mDevice.reset();
                    }

                }
            }

            @Override
            public void onTouchEvent(Bundle eventData) {
                byte[] data = eventData.getByteArray(TOUCH_EVENT);
                Utils.doSendTouchData(mNativeHandle, data);
            }
        };


        // 按照参数选择设备
        if (controller_use_type == 0) {

            mDevice = new HandsetTouch(mContext,callback);

        }
        else if (controller_use_type == 1) {
            mDevice = new Oreo(mContext, callback);
        }
        else {
            if (Preference.isOnlyUseOreo()) {
                mDevice = new Oreo(mContext, callback);
            } else {
                mDevice = new Oreo(mContext, callback);
            }
        }

        if (mDevice.open()) {
            Log.i(TAG, "open device:"+ controller_use_type +" success.");
        } else {
            Log.w(TAG, "open device:"+ controller_use_type +" failed.");
            mDevice.close();
            // Switches to the screen only when controller_use_type is exactly 2 and the preference
            // allows it; other types stay with the closed device.
            if (!Preference.isOnlyUseOreo() && controller_use_type == 2) {
                Log.i(TAG, "try to use handset");
                mDevice = new HandsetTouch(mContext,callback);
                mDevice.open();
            }
        }

    }

    public void setUpNative(Context context, long native_handle) {
        // 2 is the value that lets setUpNativeEx switch to the screen when the Oreo device fails
        // to open.
        setUpNativeEx(context, native_handle, 2);
    }

    // 关闭外设
    public void close() {
        if (mDevice != null) {
            mDevice.close();
        }
    }

    // 请求在下一次3DF事件时重置外设
    public void reset() {
        synchronized (resetLock) {
            needResetAlgorithm = true;
        }
    }

    public int getFunction() {
        return mDevice.getFunction(); // 获取设备功能标志位
    }

    public int getControllerType() {
        // Returns the device's mType, which HandsetTouch sets to HANDSET.
        return mDevice.getDataType();
    }

    public void vibrate(long duration, float frequency, float amplitude) {
        mDevice.hapticVibrate(duration, frequency, amplitude);
    }

    public void vibrate(byte[] b) {
        mDevice.hapticVibrate(b);
    }

    public String getVersion() {
        return mDevice.getVersion();
    }

}
