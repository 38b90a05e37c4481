/*
 * Gives one lazily created wrapper over the private preferences file "glasses_control", obtained
 * through App's instance, so App must be set up before the first getInstance call.
 */
package com.beltetec.glassescontrol.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltetec.glassescontrol.App;

/**
 * The app's settings in its SharedPreferences. An unset int reads as 0.
 */
public class SPUtils {
    private static volatile SPUtils sInstance = null;
    private final SharedPreferences mSp;

    private SPUtils() {
        mSp = App.getInstance().getSharedPreferences("glasses_control", Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance() {
        // Double-checked locking: the volatile field lets later callers skip the lock, and the
        // second check inside the lock stops two threads from each building an instance.
        if (sInstance == null) {
            synchronized (SPUtils.class) {
                if (sInstance == null) {
                    sInstance = new SPUtils();
                }
            }
        }
        return sInstance;
    }

    public String getString(String key) {
        return mSp.getString(key, "");
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }

    public int getInt(String key) {
        // Reading a key that was stored with another type throws ClassCastException.
        return mSp.getInt(key, 0);
    }

    public void put(String key, String value) {
        // apply updates the in-memory values at once, so a following get sees the new value, while
        // the file is written in the background.
        mSp.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        mSp.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }
}
