/*
 * Connects Ella glasses with the phone battery at 80 and reads the starting firmware version
 * through OtaManager. It then runs the update, counted as one part, to its end. It expects a full
 * bar, "Upgrade Successfully", the glasses back in usb_connect, the newer version reported and the
 * OV580 version file still present.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;
import com.beltetec.nebula.controlmanager.GlassesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ai.nreal.glasses.control.OtaManager;

/** A12: the progress dialog runs the update of OV580, MCU and audio on Ella glasses to its result. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {

    @Test
    public void updateRunsToSuccess() {
        HomeActivity home = HomeTestSupport.launch();
        Glasses.phoneBattery(80);
        Glasses.plugElla(true, false);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);
        OtaManager ota = new OtaManager(RuntimeEnvironment.getApplication());
        // Reading the version before the update lets the later read show that the update changed
        // it.
        assertEquals("05.5.08.059_20240228", ota.readFWVersion(0));

        // With one update counted, the bar reaches 100 only once every part has finished.
        assertEquals(100, HomeTestSupport.runUpdate(home, 1).getProgress());
        assertEquals("Upgrade Successfully", HomeTestSupport.updateResult(home));

        assertEquals(GlassesManager.GlassesState.usb_connect, GlassesManager.getInstance().getGlassesState());
        assertEquals("05.5.08.060_20240601", ota.readFWVersion(0));
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // Unlike the failure case, o/o.cfg must still exist after the update.
        assertTrue(new File(filesDir, "o/o.cfg").exists());
    }
}
