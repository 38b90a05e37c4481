/*
 * With mirror_switch stored before launch, plugs in glasses and checks that the connect settles on
 * sdkSuccess, shows the mirror status text and hides the restart link. The Control values for
 * mode2D3D and sceneMode stay null, showing that no mode command reached the glasses.
 */
package com.beltetec.glassescontrol;

import static com.beltetec.glassescontrol.HomeTestSupport.string;
import static com.beltetec.glassescontrol.HomeTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.beltetec.glasses.api.Control;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A8: with mirror on, the connect ends at sdkSuccess with the mirror text and no mode switch. */
@RunWith(RobolectricTestRunner.class)
public class MirrorModeTest {

    @Test
    public void mirrorConnectSwitchesNoMode() {
        // Stored before launch so the setting is already in place when the activity starts.
        SPUtils.getInstance().put("mirror_switch", true);
        HomeActivity home = HomeTestSupport.launch();

        Glasses.plugAir(2, true);
        // Passing both end statuses lets the wait stop on whichever comes first; the returned
        // status is then compared, so a failure shows as a wrong value.
        assertEquals(Status.sdkSuccess, HomeTestSupport.runUntilStatus(Status.sdkSuccess, Status.sdkFailed));
        assertEquals(string(R.string.sdk_success_mirror), text(home, R.id.tv_status));
        assertEquals(View.GONE, home.findViewById(R.id.tv_restart).getVisibility());
        assertNull(Control.getInstance().value("mode2D3D"));
        assertNull(Control.getInstance().value("sceneMode"));
    }
}
