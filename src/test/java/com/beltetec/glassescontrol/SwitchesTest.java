/*
 * Checks the mirror, UVC and OSD switch views on the home screen. Their defaults are off, off and
 * on. A click flips mirror and OSD, stores mirror_switch and osd_switch, swaps each icon and shows
 * the switch tip toast. A fresh launch restores the stored states, and the untouched UVC switch
 * stays off.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.beltetec.glassescontrol.base.SwitchItemView;
import com.beltetec.glassescontrol.helper.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A4: mirror, UVC and OSD toggle, store their keys and come back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {

    @Test
    public void switchesToggleStoreAndComeBack() {
        HomeActivity home = HomeTestSupport.launch();
        assertFalse(switchOf(home, R.id.siv_mirror).isChecked());
        assertFalse(switchOf(home, R.id.siv_uvc).isChecked());
        assertTrue(switchOf(home, R.id.siv_osd).isChecked());

        switchOf(home, R.id.siv_mirror).performClick();
        switchOf(home, R.id.siv_osd).performClick();
        assertTrue(SPUtils.getInstance().getBoolean("mirror_switch"));
        // Passing true as the default makes this check fail if osd_switch was never written.
        assertFalse(SPUtils.getInstance().getBoolean("osd_switch", true));
        assertEquals(R.drawable.switch_on, image(home, R.id.siv_mirror));
        assertEquals(R.drawable.switch_off, image(home, R.id.siv_osd));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.switch_tips), HomeTestSupport.lastToast());

        HomeActivity again = HomeTestSupport.launch();
        assertTrue(switchOf(again, R.id.siv_mirror).isChecked());
        // UVC was never clicked, so it must come back at its default.
        assertFalse(switchOf(again, R.id.siv_uvc).isChecked());
        assertFalse(switchOf(again, R.id.siv_osd).isChecked());
    }

    /**
     * The generic findViewById returns the view typed as SwitchItemView, so no cast is needed.
     */
    private static SwitchItemView switchOf(HomeActivity home, int id) {
        return home.findViewById(id);
    }

    /**
     * Reads the resource id of the switch's inner icon drawable, which tells the on and off images
     * apart.
     */
    private static int image(HomeActivity home, int id) {
        ImageView icon = switchOf(home, id).findViewById(R.id.iv_switch);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
