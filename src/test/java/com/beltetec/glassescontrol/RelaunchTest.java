/*
 * Stores an MR app and connects, then checks two ways of starting it again: the restart link, and
 * a USB attach intent delivered to the running activity. Once the stored package names an app that
 * isn't installed, the restart link instead ends in mrAppNotInstalled with its status text.
 */
package com.beltetec.glassescontrol;

import static com.beltetec.glassescontrol.HomeTestSupport.string;
import static com.beltetec.glassescontrol.HomeTestSupport.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A11: the restart link and a re-attached RGB camera launch the MR app; an uninstalled one is reported. */
@RunWith(RobolectricTestRunner.class)
public class RelaunchTest {

    @Test
    public void restartAndReattachLaunchMrApp() {
        HomeTestSupport.saveMrApp("com.example.mr");
        ActivityController<HomeActivity> controller = HomeTestSupport.launchController();
        HomeActivity home = controller.get();
        Glasses.plugAir(2, true);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);
        // Called once to take any launch made during the connect out of the way, so the next check
        // sees only the restart's launch.
        HomeTestSupport.nextStartedApp();

        home.findViewById(R.id.tv_restart).performClick();
        assertEquals("com.example.mr", HomeTestSupport.nextStartedApp().getComponent().getPackageName());

        // A simulated device from Glasses.device is attached through newIntent, as a re-attach
        // while the activity is running.
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, Glasses.device(0x817, 0x909, 1));
        controller.newIntent(attach);
        assertEquals("com.example.mr", HomeTestSupport.nextStartedApp().getComponent().getPackageName());

        // Only the stored value changes while the activity keeps running, so the restart click
        // must read the package afresh.
        SPUtils.getInstance().put("SAVE_MR_PKG_NAME", "com.example.uninstalled");
        home.findViewById(R.id.tv_restart).performClick();
        HomeTestSupport.runUntilStatus(Status.mrAppNotInstalled);
        assertEquals(string(R.string.auto_failed_mr_app_uninstall), text(home, R.id.tv_status));
    }
}
