/*
 * With Glasses.withDisplay turned off before the plug, the connect must end in sdkFailed with the
 * sdk_failed and error8 strings, checked through ConnectFailureSupport.
 */
package com.beltetec.glassescontrol;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A9: glasses whose display never comes up end with error 8 after the checks run out. */
@RunWith(RobolectricTestRunner.class)
public class NoHdmiDisplayTest {

    @Test
    public void noDisplayGivesError8() {
        HomeActivity home = HomeTestSupport.launch();
        // Set before the plug so the glasses connect without a display ever being added.
        Glasses.withDisplay = false;
        Glasses.plugAir(2, true);
        ConnectFailureSupport.assertEnds(home, Status.sdkFailed, R.string.sdk_failed, R.string.error8);
    }
}
