/*
 * Makes the simulated glasses report startup state -1, plugs them through Glasses.plugAir(10,
 * true) and expects sdkFailed with the sdk_failed and error2 strings.
 */
package com.beltetec.glassescontrol;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A9: H-series glasses reporting startup state -1 end with sdk_failed and error 2. */
@RunWith(RobolectricTestRunner.class)
public class StartupStateFailureTest {

    @Test
    public void failedStartupStateGivesError2() {
        HomeActivity home = HomeTestSupport.launch();
        // Set before the plug so the connect reads the failing state.
        System.setProperty("glasses.startupState", "-1");
        Glasses.plugAir(10, true);
        ConnectFailureSupport.assertEnds(home, Status.sdkFailed, R.string.sdk_failed, R.string.error2);
    }
}
