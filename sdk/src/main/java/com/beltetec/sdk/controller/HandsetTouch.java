/*
 * Turns the phone screen into a touch controller. open adds a full-screen FrameLayout overlay to
 * the activity's decor view. Each touch on the overlay is packed into a 9-byte packet and sent
 * through onTouchEvent, and it is also passed on to the activity's content view so the app still
 * responds. open and close post their view changes to the UI thread and return at once. Haptic
 * requests use the system vibrator after checking the VIBRATE permission.
 */
package com.beltetec.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class HandsetTouch extends Device {
    final static String TAG = "HandsetTouch";
    FrameLayout touchframe;   // 覆盖整个屏幕的触摸层
    /**
     * Layout: X in bytes 0 to 3, Y in bytes 4 to 7, then one press byte; X and Y are normalized to
     * the range -1 to 1.
     */
    public static final int PACKET_LENGTH = 9;
    /**
     * The same array is put into every bundle, so each touch overwrites the bytes of the last one.
     */
    private byte[] bytes = new byte[PACKET_LENGTH];
    private Vibrator vibrator;
    private float touchX;
    private float touchY;
    private int touchAction;

    HandsetTouch(Context ctx, IControllerEventCallback callback)
    {
        super(ctx, callback);
        Log.d(TAG, "HandsetTouch");
        mType = HANDSET;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        touchframe = new FrameLayoutForTouch(ctx);
        // Starts released at the screen centre, which is 0,0 in normalized coordinates.
        touchAction = MotionEvent.ACTION_UP;
        touchX = 0;
        touchY = 0;
    }

    @Override
    void reset() {

    }

    @Override
    void hapticVibrate(byte[] b) {

        PackageManager p = mContext.getPackageManager();
        if (p.checkPermission(
                android.Manifest.permission.VIBRATE,
                mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            if(vibrator.hasVibrator()) {
                // Vibrates for a fixed 1000 ms at the default amplitude whenever permission and
                // hardware allow.
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrator.vibrate(vibrationEffect);
            } else {
                Log.w(TAG, "no vibrator");
            }

        }
        else {
            Log.w(TAG, "Vibrate deny");
        }
    }

    @Override
    void hapticVibrate(long duration, float frequency, float amplitude) {
        PackageManager p = mContext.getPackageManager();
        if (p.checkPermission(
                android.Manifest.permission.VIBRATE,
                mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            if(vibrator.hasVibrator()) {
                // A zero or negative duration does nothing, since createOneShot rejects durations
                // that are not positive.
                if (duration>0 ) {
                    VibrationEffect vibrationEffect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
                    vibrator.vibrate(vibrationEffect);
                }
            } else {
                Log.w(TAG, "no vibrator!");
            }

        }
        else {
            Log.w(TAG, "Vibrate deny!");
        }
    }

    @Override
    int getFunction() {
        // Advertises rotation, gyro, haptic and timestamp: 2|4|256|512 = 774.
        return NR_CONTROLLER_AVAILABLE_STATE_ROATATION|NR_CONTROLLER_AVAILABLE_STATE_GYRO|NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE|NR_CONTROLLER_AVAILABLE_STATE_TIMESTAMP;
    }


    @Override
    boolean open() {
        //create a frame layout forcing it's layout size to be the screen


        if (mContext instanceof Activity) {
            final Activity activity = (Activity) mContext;
            // Views must be changed on the UI thread, so the overlay is added later and may not be
            // present when open returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout DecorView = (FrameLayout) activity.getWindow().getDecorView();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    // Added last, the overlay sits above the content and receives touches first.
                    DecorView.addView(touchframe, params);

                }

            });
        } else {
            Log.w(TAG, "can not add touchframe");
        }



        return true;
    }

    @Override
    void close() {
        if (mContext instanceof Activity) {
            final Activity activity = (Activity) mContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout DecorView = (FrameLayout) activity.getWindow().getDecorView();
                    DecorView.removeView(touchframe);
                }

            });
        }

    }

    class FrameLayoutForTouch extends FrameLayout {

        Handler handler;
        private boolean logTouch = false;
        Context mContext;

        public FrameLayoutForTouch(Context context) {
            super(context);
            logTouch = false;
            mContext = context;
            handler = new Handler(context.getMainLooper());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // These layout flags let the overlay extend under the status and navigation bars,
                // so it covers the whole screen.
                int flage = getSystemUiVisibility() | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                setSystemUiVisibility(flage);
            }


            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {

                    // Maps the view to -1 to 1 with Y pointing up: in a 1000x2000 view a touch at
                    // (750, 500) gives X = (0.75-0.5)*2 = 0.5 and Y = -(0.25-0.5)*2 = 0.5.
                    touchX = (motionEvent.getX()/getWidth() - 0.5f) * 2.0f;
                    touchY = -(motionEvent.getY()/getHeight() - 0.5f) * 2.0f;
                    // getAction includes pointer index bits for multi-touch pointer actions, so
                    // only plain actions can match the UP and CANCEL test below.
                    touchAction = motionEvent.getAction();

                    if (mContext instanceof Activity) {
                        try {
                            Activity activity = (Activity) mContext;
                            // Forwarding keeps the app's own views responsive, since returning
                            // true consumes the event at the overlay. The overlay fills the decor
                            // view, so the event moves by where the content view starts.
                            View content = activity.findViewById(android.R.id.content);
                            int[] contentAt = new int[2];
                            content.getLocationInWindow(contentAt);
                            MotionEvent contentEvent = MotionEvent.obtain(motionEvent);
                            contentEvent.offsetLocation(-contentAt[0], -contentAt[1]);
                            content.dispatchTouchEvent(contentEvent);
                            // Only the copy is recycled; the original event belongs to the caller.
                            contentEvent.recycle();
                    } catch (Exception e) {
                        Log.w(TAG, "touch exception "+e.toString());
                    }
                    } else {
                        // Logged once per overlay so the log is not flooded on every touch.
                        if (!logTouch) {
                            Log.d(TAG, "context is not activity");
                            logTouch = true;
                        }
                    }
                    // The offset walks the packet: X is written at 0, Y at 4 and the press byte at
                    // 8.
                    int offset = 0;
                    Bundle data = new Bundle();
                    System.arraycopy(Utils.float2byte(touchX, 4), 0, bytes, offset, 4);
                    offset += 4;
                    System.arraycopy(Utils.float2byte(touchY, 4), 0, bytes, offset, 4);
                    offset += 4;
                    // The press byte ends up 0 on release or cancel and 1 for any other action,
                    // including move.
                    if (touchAction == MotionEvent.ACTION_UP || touchAction == MotionEvent.ACTION_CANCEL) {
                        bytes[offset] &= 0;
                    } else {
                        bytes[offset] |= 1;
                    }
                    data.putByteArray(IControllerEventCallback.TOUCH_EVENT, bytes);
                    if(callback != null) {
                        callback.onTouchEvent(data);
                    } else {
                        Log.w(TAG, "null callback");
                    }
                    // Returning true consumes the touch, so the overlay keeps receiving the rest
                    // of the gesture.
                    return true;
                }
            });
        }
    }


    @Override
    String getVersion() {
        return "HandsetV2";
    }
}
