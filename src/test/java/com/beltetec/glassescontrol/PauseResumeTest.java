/*
 * Uses an ActivityController so the home activity can be paused and resumed by hand after a
 * connect, and reads Startup.isPaused to see whether the SDK followed. Once autoPauseResume is
 * turned off in a new GlassesConfig, a pause no longer reaches the SDK.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltetec.glasses.api.Startup;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;
import com.beltetec.nebula.controlmanager.GlassesConfig;
import com.beltetec.nebula.controlmanager.GlassesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** B1: while glasses are connected, activity pause and resume reach the SDK, unless turned off. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

    @Test
    public void pauseAndResumeReachSdk() {
        // A controller, not a plain launch, is needed to drive the lifecycle steps one at a time.
        ActivityController<HomeActivity> home = HomeTestSupport.launchController();
        Glasses.plugAir(2, true);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);

        home.pause();
        assertTrue(Startup.isPaused());
        home.resume();
        assertFalse(Startup.isPaused());

        // The config is replaced while the activity is resumed, so isPaused is false beforehand
        // and only the next pause could change it.
        GlassesManager.setGlassesConfig(new GlassesConfig.Builder().autoPauseResume(false).build());
        home.pause();
        assertFalse(Startup.isPaused());
    }
}
