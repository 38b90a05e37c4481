/*
 * Points the ping at the eth0 interface for the whole class, then plugs glasses through
 * Glasses.plugAir(7, true). It expects sdkFailed with the sdk_failed and error1 strings through
 * ConnectFailureSupport.
 */
package com.beltetec.glassescontrol;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A9: G-series glasses that don't answer the ping end with sdk_failed and error 1. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartFailuresTest {

    /**
     * Runs once before any test, so the property is in place before the first connect.
     */
    @BeforeClass
    public static void glassesNotOnTheNetwork() {
        // the glasses' network never reaches this interface
        System.setProperty("glasses.ping.interface", "eth0");
    }

    @Test
    public void unansweredPingGivesError1() {
        HomeActivity home = HomeTestSupport.launch();
        Glasses.plugAir(7, true);
        ConnectFailureSupport.assertEnds(home, Status.sdkFailed, R.string.sdk_failed, R.string.error1);
    }
}
