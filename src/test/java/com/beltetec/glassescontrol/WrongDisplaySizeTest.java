/*
 * Sets the mode width the glasses report to 1920, stores an MR app and connects. It expects
 * sdkFailed with the sdk_failed and error10 strings, and no app started.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertNull;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A9: a display of another size after the mode switch ends with error 10 and no MR app. */
@RunWith(RobolectricTestRunner.class)
public class WrongDisplaySizeTest {

    @Test
    public void otherDisplaySizeGivesError10() {
        HomeTestSupport.saveMrApp("com.example.mr");
        HomeActivity home = HomeTestSupport.launch();
        // Set before the plug so the display that comes up after the mode switch has this width.
        Glasses.modeWidth = 1920;
        Glasses.plugAir(2, true);
        ConnectFailureSupport.assertEnds(home, Status.sdkFailed, R.string.sdk_failed, R.string.error10);
        // A null next started app means the MR app was not launched after the failure.
        assertNull(HomeTestSupport.nextStartedApp());
    }
}
