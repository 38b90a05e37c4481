/*
 * Checks the state App leaves after its first start, read through SPUtils. Also checks the home
 * screen's first texts and view visibility while no glasses are plugged.
 */
package com.beltetec.glassescontrol;

import static com.beltetec.glassescontrol.HomeTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beltetec.glassescontrol.helper.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A1: the first start stores the version and resets OTA_SKIP; the home screen opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsHomeScreenAndResetsOtaSkip() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The stored version equals the build's VERSION_NAME. OTA_SKIP reads true even with a
        // false default, which shows the value was written rather than defaulted.
        assertEquals(BuildConfig.VERSION_NAME, SPUtils.getInstance().getString("VERSION_UPDATE_DELETE"));
        assertTrue(SPUtils.getInstance().getBoolean("OTA_SKIP", false));

        HomeActivity home = HomeTestSupport.launch();
        assertEquals(app.getString(R.string.please_plug_in_glasses), text(home, R.id.tv_status));
        // The line ends with the FAQ label that FaqLinkTest clicks.
        assertEquals("SDK version : 3.1.2.20260626155612 | FAQ", text(home, R.id.tv_sdk_version));
        // Nothing follows the full-width colon and space, because no firmware has been read yet.
        assertEquals("Current Version\uff1a ", text(home, R.id.tv_fm_version));
        // The refresh-rate choices, the three switches and the add-app row are visible before any
        // glasses connect, while the select-app row stays hidden.
        for (int id : new int[]{R.id.iv_60hz, R.id.iv_72hz, R.id.iv_90hz, R.id.siv_mirror, R.id.siv_uvc,
                R.id.siv_osd, R.id.ll_add_app}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, home.findViewById(R.id.ll_select_app).getVisibility());
    }
}
