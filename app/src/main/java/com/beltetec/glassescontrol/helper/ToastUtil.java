/*
 * Shows a short toast with a custom layout, placed 80 dp above the bottom of the screen. Every
 * display runs on the main looper, so callers may use it from any thread. A shared static field
 * keeps the last toast, so a new message cancels the one still showing.
 */
package com.beltetec.glassescontrol.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beltetec.glassescontrol.R;
import com.beltetec.logcontrol.LogControl;

public class ToastUtil {
    private static final String TAG = ToastUtil.class.getSimpleName();
    /**
     * Bound to the main looper, so toast creation and display never run on the caller's thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static Toast sToast;

    public static void showToast(final Context context, int hintId) {
        // The resource text is resolved on the caller's thread, before the post to the main
        // thread.
        String hintStr = context.getText(hintId).toString();
        showToast(context, hintStr);
    }

    public static void showToast(final Context context, final String hintStr) {
        sHandler.post(() -> {
            try {
                // Null or empty text shows nothing and leaves any current toast untouched.
                if (TextUtils.isEmpty(hintStr)) {
                    return;
                }
                if (sToast != null) {
                    sToast.cancel();
                }
                sToast = Toast.makeText(context, hintStr, Toast.LENGTH_SHORT);
                // The custom layout must contain a TextView with android.R.id.message, or the
                // setText below throws and the exception is only logged.
                View view = LayoutInflater.from(context).inflate(R.layout.toast_custom, null);
                sToast.setView(view);
                TextView message = view.findViewById(android.R.id.message);
                message.setText(hintStr);
                // For example, 80 dp on a display with density 2.0 gives an offset of 160 pixels.
                int offsetInPixels = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 80,
                        Resources.getSystem().getDisplayMetrics());
                sToast.setGravity(Gravity.BOTTOM, 0, offsetInPixels);
                sToast.show();
            } catch (Exception e) {
                LogControl.e(TAG, "error = " + e.getMessage());
            }
        });
    }
}
