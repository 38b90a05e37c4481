/*
 * Walks the firmware icon and the OTA confirm dialog through one connected session. Without
 * glasses the icon toasts a plug-in hint; once connected it toasts that the firmware is latest. A
 * hasOta status opens OtaConfirmFragment under the tag "dialog". There the not-remind text and the
 * check box each flip OTA_SKIP, and cancel lets the connect finish at sdkSuccess and dismisses the
 * dialog. A second hasOta dialog's confirm again reports the latest firmware.
 */
package com.beltetec.glassescontrol;

import static com.beltetec.glassescontrol.HomeTestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.glassescontrol.ota_view.OtaConfirmFragment;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A12: the firmware icon without glasses and with no pending update; a hasOta status opens the
 * confirm dialog, whose "do not remind" toggles OTA_SKIP, whose cancel goes on to the SDK start
 * and whose confirm checks for the update.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaDialogsTest {

    @Test
    public void firmwareIconAndConfirmDialog() {
        HomeActivity home = HomeTestSupport.launch();
        home.findViewById(R.id.iv_fm_update).performClick();
        assertEquals(string(R.string.please_plug_in_glasses), HomeTestSupport.lastToast());

        Glasses.plugAir(2, true);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);
        home.findViewById(R.id.iv_fm_update).performClick();
        assertEquals(string(R.string.ota_fm_latest), HomeTestSupport.lastToast());

        XREALManager.getInstance().changeStatus(Status.hasOta);
        ShadowLooper.idleMainLooper();
        Fragment confirm = home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(confirm instanceof OtaConfirmFragment);
        View dialog = confirm.getView();
        // Each OTA_SKIP read passes the default opposite to the asserted value, so the check fails
        // if the key was never written; the flag starts true here.
        assertTrue(SPUtils.getInstance().getBoolean("OTA_SKIP", false));
        // The text and the check box toggle the same flag, so two clicks bring it back to true.
        dialog.findViewById(R.id.tv_not_remind).performClick();
        assertFalse(SPUtils.getInstance().getBoolean("OTA_SKIP", true));
        dialog.findViewById(R.id.iv_check_box).performClick();
        assertTrue(SPUtils.getInstance().getBoolean("OTA_SKIP", false));

        dialog.findViewById(R.id.tv_cancel).performClick();
        // Cancel leads on to the SDK start, so the status must come back to sdkSuccess.
        assertEquals(Status.sdkSuccess, HomeTestSupport.runUntilStatus(Status.sdkSuccess));
        // Either the fragment is gone or it is no longer added; both count as dismissed.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") == null
                || !home.getSupportFragmentManager().findFragmentByTag("dialog").isAdded());

        // the ota engine counts no pending update, so confirming finds the firmware up to date
        XREALManager.getInstance().changeStatus(Status.hasOta);
        ShadowLooper.idleMainLooper();
        // The second hasOta creates a new confirm fragment, so it is looked up again rather than
        // reusing the first view.
        home.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.tv_confirm).performClick();
        assertEquals(string(R.string.ota_fm_latest), HomeTestSupport.lastToast());
    }
}
