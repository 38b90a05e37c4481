/*
 * Connects Ella glasses with the phone battery at 80, overwrites the MCU image with bytes the
 * glasses refuse, and deletes the OV580 version file. It then runs an update counted as two parts.
 * It expects the progress bar at 50, the result text "Update failed" and the manager left at
 * disconnect.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/**
 * A12: an MCU image the glasses refuse and an OV580 update without its version file end the
 * update with "Update failed" and the disconnect status; with two updates counted, the one audio
 * part fills half the bar.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaFailureTest {

    @Test
    public void refusedImageFailsUpdate() throws Exception {
        HomeActivity home = HomeTestSupport.launch();
        Glasses.phoneBattery(80);
        Glasses.plugElla(true, false);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);
        // The image file under the s folder of the app's files is replaced with plain text that is
        // not a valid MCU image.
        try (FileWriter image = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s/mcu.bin"))) {
            image.write("not an MCU image");
        }
        // the OV580 update finds no version file and the OV580 does not come back after its retries
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "o/o.cfg").delete());

        // With two updates counted each is worth 50, and only the audio part completes, so the bar
        // stops at half.
        assertEquals(50, HomeTestSupport.runUpdate(home, 2).getProgress());
        assertEquals("Update failed", HomeTestSupport.updateResult(home));
        // The manager ends at disconnect, not sdkSuccess, after the failed update.
        assertEquals(Status.disconnect, XREALManager.getInstance().getStatus());
    }
}
