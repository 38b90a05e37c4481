/*
 * Application subclass that keeps itself in a static field and starts the app's shared services
 * when the process starts. onCreate sets up the glasses plug-event settings, logging, the XREAL
 * manager, the version cache check and the loading dialog, in that order.
 */
package com.beltetec.glassescontrol;

import android.app.Application;
import android.text.TextUtils;

import com.beltetec.glassescontrol.base.DialogLoading;
import com.beltetec.glassescontrol.helper.DevConstant;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.logcontrol.LogControl;

public class App extends Application {

    private static App instance;

    /**
     * Returns null until onCreate has run, so callers must not use it from static initializers
     * that run earlier.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        GlassesInitSetting.getInstance()
                .init(this);
        // This first line is logged before the base tag is set on the next line, so it carries
        // whatever tag LogControl had before.
        LogControl.d(" app init start.");
        LogControl.setBaseLogTag("GlassesControl");
        XREALManager.getInstance()
                .init();
        checkCache();
        DialogLoading.get()
                .init(this);
    }

    // On the first start after a version change, remember the version and reset the OTA skip flag
    private void checkCache() {
        String spVersion = SPUtils.getInstance()
                .getString(DevConstant.VERSION_UPDATE_DELETE);
        // A matching stored name returns early, so OTA_SKIP is written as true only once per
        // version change, not on every start.
        if (TextUtils.equals(BuildConfig.VERSION_NAME, spVersion)) {
            return;
        } else {
            SPUtils.getInstance()
                    .put(DevConstant.VERSION_UPDATE_DELETE, BuildConfig.VERSION_NAME);
        }
        SPUtils.getInstance()
                .put(DevConstant.OTA_SKIP, true);
    }

}
