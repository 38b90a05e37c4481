/*
 * Holds two process-wide static flags, both false by default, set and read through static
 * accessors; Oreo.reOpen reads forceOreo to decide whether a failed open is retried and reported
 * as success.
 */
package com.beltetec.sdk.controller;

import android.util.Log;

/**
 * Class for record oreo parameters prefer.
 */
public class Preference {
    private static String TAG = "OreoPreference";

    private static boolean forceOreo = false;
    private static boolean use_oreo_only = false;

    public static void setForceOreo(boolean enable) {
        Log.d(TAG, "setForceOreo: " + enable);
        forceOreo = enable;
    }

    public static boolean isForceOreo() {
        return forceOreo;
    }

    public static void setOnlyUseOreo(boolean enable) {
        Log.d(TAG, "setOnlyUseOreo: " + enable);
        use_oreo_only = enable;
    }

    public static boolean isOnlyUseOreo() {
        return use_oreo_only;
    }
}
