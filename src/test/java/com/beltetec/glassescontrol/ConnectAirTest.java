/*
 * Saves an MR app and refresh rate 72, launches the home screen, then plugs glasses through
 * plugAir(2, false). Once the status settles, it checks the screen, the values the app wrote to
 * the Control stub, and the intent that starts the saved app.
 */
package com.beltetec.glassescontrol;

import static com.beltetec.glassescontrol.HomeTestSupport.string;
import static com.beltetec.glassescontrol.HomeTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.beltetec.glasses.api.Control;
import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A7: plugging Air glasses runs the whole chain up to the launch of the saved MR app. */
@RunWith(RobolectricTestRunner.class)
public class ConnectAirTest {

    @Test
    public void pluggedGlassesStartSdkSwitchModeAndLaunchMrApp() {
        // Installs a launcher activity for the package and saves its name. This must happen before
        // launch.
        HomeTestSupport.saveMrApp("com.example.mr");
        SPUtils.getInstance().put("REFRESH_RATE", 72);
        HomeActivity home = HomeTestSupport.launch();

        Glasses.plugAir(2, false);
        // Waiting for either end status makes a failure show up as a clear mismatch instead of a
        // timeout.
        assertEquals(Status.sdkSuccess, HomeTestSupport.runUntilStatus(Status.sdkSuccess, Status.sdkFailed));

        assertEquals(string(R.string.sdk_success), text(home, R.id.tv_status));
        assertEquals("Current Version\uff1a 05.5.08.059_02.4.00.018_01_00_13", text(home, R.id.tv_fm_version));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_restart).getVisibility());
        // Control.value gives the last value the app set. With 72 Hz saved, mode2D3D is 4, where
        // HSeriesConnectTest sees 3 at 60 Hz.
        assertEquals(Integer.valueOf(4), Control.getInstance().value("mode2D3D"));
        assertEquals(Integer.valueOf(1), Control.getInstance().value("sceneMode"));
        // nextStartedApp skips the app's own activities, so this is the launch of the saved MR
        // app.
        Intent mrApp = HomeTestSupport.nextStartedApp();
        assertEquals("com.example.mr", mrApp.getComponent().getPackageName());
        assertEquals("app", mrApp.getStringExtra("launcherMRAppSystemNotInterception"));
        assertTrue((mrApp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
