/*
 * Logs every activity lifecycle step and forwards only resume and pause to native code, passing
 * the Activity itself. Once registered with the Application, it fires for every activity in the
 * app, not just one.
 */
package com.beltetec.sparrow.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    static final String TAG = "ActivityLifecycleCallbacks";

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed");
        // The log is written before the native call, so the log still shows the step if native
        // code fails.
        nativeOnActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused");
        nativeOnActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d(TAG, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed");
    }

    /**
     * Package-private natives; JNI resolves them by the full class path, so moving or renaming
     * this class breaks the binding.
     */
    native void nativeOnActivityResumed(Activity activity);

    native void nativeOnActivityPaused(Activity activity);
}
