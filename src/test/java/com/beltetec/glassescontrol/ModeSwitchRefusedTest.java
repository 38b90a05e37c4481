/*
 * Stores an MR app and limits the modes the simulated glasses accept through the glasses.modes
 * property, then connects. It expects sdkFailed with the sdk_failed and error2 strings, and no app
 * started.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertNull;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A9: glasses that refuse the mode for the stored rate end with error 9 and no MR app. */
@RunWith(RobolectricTestRunner.class)
public class ModeSwitchRefusedTest {

    @Test
    public void refusedModeGivesError9() {
        HomeTestSupport.saveMrApp("com.example.mr");
        HomeActivity home = HomeTestSupport.launch();
        // Only modes 1 and 2 are offered, and the property is set before the plug so the connect
        // sees it.
        System.setProperty("glasses.modes", "1,2");
        Glasses.plugAir(2, true);
        ConnectFailureSupport.assertEnds(home, Status.sdkFailed, R.string.sdk_failed, R.string.error2);
        // A null next started app means the stored MR app was never launched after the failure.
        assertNull(HomeTestSupport.nextStartedApp());
    }
}
