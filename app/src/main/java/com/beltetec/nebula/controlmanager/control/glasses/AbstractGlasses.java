/*
 * Base for the glasses models, holding the system UsbManager and the IPermissionResult listener
 * and running USB permission requests for subclasses. A subclass's startPolling calls
 * requestPermission for a device without access, and the answer comes back through
 * mOnGrantedResult. That handler reports it and then connects directly for AirGlasses or posts
 * startPolling again for other models, so polling and requests alternate.
 */
package com.beltetec.nebula.controlmanager.control.glasses;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.helper.GlassesThreadHelper;
import com.beltetec.logcontrol.LogControl;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;

public abstract class AbstractGlasses implements IGlasses {
    /**
     * Delay handed to postDelayThread before PermissionBlockRunnable retries an unanswered
     * request.
     */
    protected long mRequestPermissionDelayTime = 5000;
    protected final UsbManager mUsbManager;
    protected IPermissionResult mIPermissionResult;
    private PermissionBlockRunnable mPermissionBlockRunnable;

    public AbstractGlasses(IPermissionResult modelPermission) {
        mIPermissionResult = modelPermission;
        mUsbManager = (UsbManager) GlassesInitSetting.getInstance().getContext().getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void setIPermissionResult(IGlasses.IPermissionResult iPermissionResult) {
        mIPermissionResult = iPermissionResult;
    }

    /**
     * Asks without scheduling a retry; the result arrives later through mOnGrantedResult.
     */
    protected void requestPermission(UsbDevice usbDevice) {
        requestPermission(usbDevice, false);
    }

    /**
     * Re-requests the permission when the previous request got no answer in time.
     */
    class PermissionBlockRunnable implements Runnable {
        private final UsbDevice mUsbDevice;

        public PermissionBlockRunnable(UsbDevice usbDevice) {
            mUsbDevice = usbDevice;
        }

        @Override
        public void run() {
            LogControl.e("permission block ,need startPolling.", mUsbDevice);
            if (mUsbDevice == null) {
                return;
            }
            requestPermission(mUsbDevice, false);
        }
    }

    private void requestPermission(UsbDevice usbDevice, boolean blockRunnable) {
        LogControl.d("hasDelay=", blockRunnable);
        // Only one retry runnable is ever created, bound to the first device seen; its run passes
        // false, so a retry schedules no further retry.
        if (blockRunnable) {
            if (mPermissionBlockRunnable == null) {
                mPermissionBlockRunnable = new PermissionBlockRunnable(usbDevice);
            }
            GlassesThreadHelper.postDelayThread(mPermissionBlockRunnable, mRequestPermissionDelayTime);
        }
        UsbPermissionHelper.getInstance().requestPermission(usbDevice, mOnGrantedResult);
    }

    private final UsbPermissionHelper.OnGrantedResult mOnGrantedResult = (granted, usbDevice) -> {
        LogControl.d("granted=", granted);
        // Any answer cancels the pending retry before anything else.
        GlassesThreadHelper.get().removeThreadRunnable(mPermissionBlockRunnable);
        if (usbDevice == null) {
            LogControl.e("usbDevice=null");
            return;
        }
        // The type string passed is always empty here.
        mIPermissionResult.onUSBPermission("", granted);

        // A denial ends here with no onConnect call.
        if (granted) {
            if (this instanceof AirGlasses) {
                mIPermissionResult.onConnect(true);
            } else {
                GlassesThreadHelper.post(this::startPolling);
            }
        }
    };


}
