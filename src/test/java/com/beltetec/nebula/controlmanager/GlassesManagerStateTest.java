/*
 * Drives GlassesManager's state through a connect, a second plug-in, an update with an unplug
 * inside it, a failed finish and a stray finish. At each step it compares getGlassesState with the
 * status XREALManager reports.
 */
package com.beltetec.nebula.controlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.beltetec.glasses.api.Startup;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;
import com.beltetec.nebula.controlmanager.GlassesManager.GlassesState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * GlassesManager's state gate: a second plug-in while connected changes nothing, an unplug during
 * an update is left to otaFinish, a failed update disconnects, and a finish without a begun update
 * is not taken.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesManagerStateTest {

    @Test
    public void stateGate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GlassesManager manager = GlassesManager.getInstance();
        assertEquals(GlassesState.uninitialized, manager.getGlassesState());
        Glasses.modeWidth = 1920;
        Glasses.plugAir(2, true);
        // The state reaches usb_connect even though the SDK status ends at sdkFailed.
        Glasses.runUntil(() -> XREALManager.getInstance().getStatus() == Status.sdkFailed, Duration.ofSeconds(10));
        assertEquals(GlassesState.usb_connect, manager.getGlassesState());

        // A second plug-in while connected restarts nothing: after 500 ms the status is still
        // sdkFailed.
        Glasses.plugAir(3, true);
        Glasses.runUntil(() -> false, Duration.ofMillis(500));
        assertEquals(Status.sdkFailed, XREALManager.getInstance().getStatus());

        manager.otaStart();
        assertEquals(GlassesState.usb_ota, manager.getGlassesState());
        // During the update the glasses are not marked as initialised.
        assertFalse(Startup.isGlassesInit());
        Glasses.unplug();
        // The unplug is ignored while in usb_ota; the state waits for otaFinish.
        assertEquals(GlassesState.usb_ota, manager.getGlassesState());

        // A failed finish disconnects both the manager and XREALManager.
        manager.otaFinish(false, null);
        Glasses.runUntil(() -> false, Duration.ofMillis(300));
        assertEquals(GlassesState.usb_disconnect, manager.getGlassesState());
        assertEquals(Status.disconnect, XREALManager.getInstance().getStatus());

        // an update finish with no update begun changes nothing
        manager.otaFinish(true, null);
        assertEquals(GlassesState.usb_disconnect, manager.getGlassesState());
    }
}
