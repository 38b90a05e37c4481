/*
 * Makes glasses init fail through the glasses.init property. Checks the end texts, and that
 * Startup never reports the glasses as initialized.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertFalse;

import com.beltetec.glasses.api.Startup;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A9: glasses whose init fails twice end with sdk_failed and error 3 (the error 2 text). */
@RunWith(RobolectricTestRunner.class)
public class GlassesInitFailureTest {

    @Test
    public void failedInitGivesError3() {
        HomeActivity home = HomeTestSupport.launch();
        // Set before plugging, since plugging is what starts the init.
        System.setProperty("glasses.init", "fail");
        Glasses.plugAir(2, true);
        // The end is sdkFailed with the error2 text, even though the code meant is error 3.
        ConnectFailureSupport.assertEnds(home, Status.sdkFailed, R.string.sdk_failed, R.string.error2);
        assertFalse(Startup.isGlassesInit());
    }
}
