/*
 * With UVC requested and the glasses' USB config set through glasses.usbConfig, connects and waits
 * two seconds. The status must stay at connect with the loading overlay up, and the SDK must never
 * initialise. The config read back through OtaManager must show MTP off, and NCM, ECM, UVC and
 * enable on.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltetec.glasses.api.Startup;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ai.nreal.glasses.control.OtaManager;
import ai.nreal.glasses.control.UsbConfigList;

/** A9 and prepareCheckNcm: glasses without NCM/ECM get them (and UVC when asked) and that start stops. */
@RunWith(RobolectricTestRunner.class)
public class UsbConfigRewriteTest {

    @Test
    public void missingUsbFunctionsAreWrittenAndStartStops() {
        SPUtils.getInstance().put("uvc_switch", true);
        HomeTestSupport.launch();
        // Five comma-separated values give the USB config the glasses start with.
        System.setProperty("glasses.usbConfig", "1,0,1,0,1");
        Glasses.plugAir(2, true);
        // The condition never holds, so this always waits the full two seconds, time for the
        // config to be written and the start to stop.
        Glasses.runUntil(() -> false, Duration.ofSeconds(2));

        assertEquals(Status.connect, XREALManager.getInstance().getStatus());
        // A14: connect's loading overlay is still up two seconds on, short of its 10 s timeout
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The SDK was never initialised, so this start ended after the rewrite instead of going
        // on.
        assertFalse(Startup.isGlassesInit());
        UsbConfigList config = new OtaManager(RuntimeEnvironment.getApplication()).getUsbConfig();
        assertEquals(0, config.mtp);
        assertEquals(1, config.ncm);
        assertEquals(1, config.ecm);
        assertEquals(1, config.uvc0);
        assertEquals(1, config.enable);
    }
}
