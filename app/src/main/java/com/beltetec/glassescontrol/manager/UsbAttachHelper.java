/*
 * Polls the glasses-type check once a second on the main thread until glasses are found or the
 * attempts run out, then reports true or false to one callback. checkUsbAttach restarts the poll
 * and replaces the callback, and stopCheckUsbAttach cancels it with no result. The attempt
 * counter, the callback and the runnable are shared singleton state.
 */
package com.beltetec.glassescontrol.manager;

import android.os.Handler;
import android.os.Looper;

import com.beltetec.glassescontrol.manager.callback.IResultCallback;
import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.logcontrol.LogControl;

public class UsbAttachHelper {

    private static volatile UsbAttachHelper sInstance = null;
    private int checkNum = 0;
    private int checkTotal = 10;
    private IResultCallback<Boolean> mCallback;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: the first run comes 1 s after checkUsbAttach and makes ten checks 1 s apart;
            // if none finds glasses, an eleventh run about 11 s after the start reports false.
            if (checkNum >= checkTotal) {
                LogControl.d("check " + (checkTotal) + "s times, but not find glasses");
                if (mCallback != null) {
                    mCallback.onResult(false);
                }
            } else {
                checkNum++;
                int glassesType = GlassesInitSetting.getInstance().checkGlassesType();
                // A positive type ends the loop without posting again; zero or a negative type
                // schedules another check.
                if (glassesType > 0) {
                    if (mCallback != null) {
                        LogControl.d(" find glasses");
                        mCallback.onResult(true);
                    }
                } else {
                    LogControl.d(" check glasses, but not find glasses ,loop ");
                    mHandler.postDelayed(this, 1000);
                }
            }

        }
    };

    private UsbAttachHelper() {
    }

    public static UsbAttachHelper getInstance() {
        if (sInstance == null) {
            synchronized (UsbAttachHelper.class) {
                if (sInstance == null) {
                    sInstance = new UsbAttachHelper();
                }
            }
        }
        return sInstance;
    }

    public void checkUsbAttach(IResultCallback<Boolean> callback) {
        LogControl.d();
        checkNum = 0;
        this.mCallback = callback;
        // Removing any pending run first keeps a single poll loop alive when checkUsbAttach is
        // called again.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 1000);
    }

    public void stopCheckUsbAttach() {
        LogControl.d();
        checkNum = 0;
        mHandler.removeCallbacks(mRunnable);
    }
}
