package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import com.aarlibr.aarlib.RtsVendorReq;

/** upgradeAudio: Ella glasses (MCU 05.x) running another audio firmware line are put back on Ella's. */
@RunWith(RobolectricTestRunner.class)
public class AudioFirmwareChoiceTest {

    @Test
    public void ellaGlassesRecoverEllaAudioFirmware() {
        System.setProperty("glasses.audio", "4.119.0000-0000.0030");
        HomeActivity home = HomeTestSupport.launch();
        Glasses.phoneBattery(80);
        Glasses.plugElla(true, false);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);

        HomeTestSupport.runUpdate(home, 1);
        assertEquals("4.119.0000-0002.0025", RtsVendorReq.RsAudio_GetDevFwVer(null));
    }
}
