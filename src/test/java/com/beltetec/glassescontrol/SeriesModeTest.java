/*
 * Stores 90 Hz and sets glasses.startupState to 0, then plugs glasses through Glasses.plugAir(7,
 * true) and waits for an end status. It expects edid 7 and dpInputMode 1 on Control, and no
 * mode2D3D value.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beltetec.glasses.api.Control;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored refresh rate picks the glasses' mode by series: G-series glasses (reached by ping
 * over their network, waiting for their display init) take EDID 5/6/7 and the 3D input; others
 * take 3/4/9.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesModeTest {

    @Test
    public void gSeriesGlassesTakeEdidModeFor90Hz() {
        // Stored before launch so the connect picks its mode from 90 Hz.
        SPUtils.getInstance().put("REFRESH_RATE", 90);
        HomeTestSupport.launch();
        // Startup state 0 is set, unlike the -1 that StartupStateFailureTest uses to make the
        // connect fail.
        System.setProperty("glasses.startupState", "0");
        Glasses.plugAir(7, true);
        assertEquals(Status.sdkSuccess, HomeTestSupport.runUntilStatus(Status.sdkSuccess, Status.sdkFailed));
        assertEquals(Integer.valueOf(7), Control.getInstance().value("edid"));
        assertEquals(Integer.valueOf(1), Control.getInstance().value("dpInputMode"));
        assertNull(Control.getInstance().value("mode2D3D"));
    }
}
