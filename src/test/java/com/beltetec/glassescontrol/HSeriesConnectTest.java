/*
 * Saves refresh rate 60 and OSD off, connects glasses through plugAir(11, true), and reads what
 * the app wrote to the Control stub.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;

import com.beltetec.glasses.api.Control;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** H-series 10/11 glasses get 0-DoF turned off and, at 60 Hz, mode 3; OSD off sends no scene mode. */
@RunWith(RobolectricTestRunner.class)
public class HSeriesConnectTest {

    @Test
    public void hSeriesGlassesTurnOffZeroDof() {
        SPUtils.getInstance().put("REFRESH_RATE", 60);
        SPUtils.getInstance().put("osd_switch", false);
        HomeTestSupport.launch();
        Glasses.plugAir(11, true);
        assertEquals(Status.sdkSuccess, HomeTestSupport.runUntilStatus(Status.sdkSuccess, Status.sdkFailed));
        // zeroDof 0 and oledMap 2 are written for this model, and mode2D3D 3 follows from the
        // saved 60 Hz.
        assertEquals(Integer.valueOf(0), Control.getInstance().value("zeroDof"));
        assertEquals(Integer.valueOf(2), Control.getInstance().value("oledMap"));
        assertEquals(Integer.valueOf(3), Control.getInstance().value("mode2D3D"));
        // null means sceneMode was never written, because the OSD switch is off.
        assertEquals(null, Control.getInstance().value("sceneMode"));
    }
}
