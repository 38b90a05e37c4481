/*
 * Forces a connect that fails after glasses init, then unplugs and checks that the status, the
 * error line and Startup's init flag all reset.
 */
package com.beltetec.glassescontrol;

import static com.beltetec.glassescontrol.HomeTestSupport.string;
import static com.beltetec.glassescontrol.HomeTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltetec.glasses.api.Startup;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A10: unplugging shows please_plug_in_glasses, clears the error line and stops the SDK. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    @Test
    public void unplugStopsSdk() {
        HomeActivity home = HomeTestSupport.launch();
        // A mode width of 1920 makes the connect end in sdkFailed with error 10 after the glasses
        // have initialized. That leaves an error line and an init flag for the unplug to clear.
        Glasses.modeWidth = 1920;
        Glasses.plugAir(2, true);
        HomeTestSupport.runUntilStatus(Status.sdkFailed);
        assertEquals(string(R.string.error10), text(home, R.id.tv_error));
        assertTrue(Startup.isGlassesInit());

        Glasses.unplug();
        // Returns the status once disconnect is reached or the 30 s run ends, so the equality
        // shows which happened.
        assertEquals(Status.disconnect, HomeTestSupport.runUntilStatus(Status.disconnect));
        assertEquals(string(R.string.please_plug_in_glasses), text(home, R.id.tv_status));
        assertEquals("", text(home, R.id.tv_error));
        assertFalse(Startup.isGlassesInit());
    }
}
