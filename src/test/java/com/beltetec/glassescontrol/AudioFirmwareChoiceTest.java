/*
 * Runs upgradeAudio three times through the home screen's update dialog on the same plugElla
 * glasses. After each run it reads the audio firmware version back through RtsVendorReq. The
 * glasses start on the version set by glasses.audio. The image under the app's files dir is
 * replaced with junk and then restored between runs, so the order of the steps matters.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;


import com.aarlibr.aarlib.RtsVendorReq;

/**
 * upgradeAudio: a low phone battery holds the audio part back, an image the chip refuses fails
 * the update, and Ella glasses (MCU 05.x) running another audio firmware line are put back on
 * Ella's.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFirmwareChoiceTest {

    @Test
    public void ellaGlassesRecoverEllaAudioFirmware() throws Exception {
        // Differs from the image's version 4.119.0000-0002.0025, so a successful install shows as
        // a changed version.
        System.setProperty("glasses.audio", "4.119.0000-0000.0030");
        HomeActivity home = HomeTestSupport.launch();
        Glasses.phoneBattery(80);
        Glasses.plugElla(true, false);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);

        // the phone's battery ran low since the start: the audio part waits
        Glasses.phoneBattery(10);
        // A single update. The dialog still reports success although the audio part was held back,
        // as the unchanged version shows.
        HomeTestSupport.runUpdate(home, 1);
        assertEquals("Upgrade Successfully", HomeTestSupport.closeUpdateResult(home));
        assertEquals("4.119.0000-0000.0030", RtsVendorReq.RsAudio_GetDevFwVer(null));

        // an image the audio chip refuses fails the update
        Glasses.phoneBattery(80);
        // The file name carries the image's version. Its bytes are kept so they can be written
        // back for the last run.
        Path image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a/4.119.0000-0002.0025.rfw").toPath();
        byte[] ella = Files.readAllBytes(image);
        Files.write(image, "not an audio image".getBytes());
        HomeTestSupport.runUpdate(home, 1);
        assertEquals("Update failed", HomeTestSupport.closeUpdateResult(home));
        assertEquals("4.119.0000-0000.0030", RtsVendorReq.RsAudio_GetDevFwVer(null));

        // Restoring the image and replugging gives a fresh connect before the last run, which
        // installs the image's version.
        Files.write(image, ella);
        Glasses.unplug();
        Glasses.plugElla(true, false);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);
        HomeTestSupport.runUpdate(home, 1);
        assertEquals("4.119.0000-0002.0025", RtsVendorReq.RsAudio_GetDevFwVer(null));
    }
}
