/*
 * Taps the 72 Hz rate, then checks the REFRESH_RATE preference, the selected and unselected
 * backgrounds and the tip toast. A second launch reads the stored rate back, highlighting 72 Hz
 * with white text while 90 Hz stays unselected.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.beltetec.glassescontrol.helper.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A3: a tapped rate is stored, highlighted and announced, and highlighted again at the next start. */
@RunWith(RobolectricTestRunner.class)
public class RefreshRateTest {

    @Test
    public void tappedRateIsStoredAndHighlighted() {
        HomeActivity home = HomeTestSupport.launch();
        // Before any tap, 72 Hz shows the unselected background.
        assertEquals(R.drawable.unselect_bg, background(home, R.id.iv_72hz));

        home.findViewById(R.id.iv_72hz).performClick();
        assertEquals(72, SPUtils.getInstance().getInt("REFRESH_RATE"));
        assertEquals(R.drawable.select_bg, background(home, R.id.iv_72hz));
        assertEquals(R.drawable.unselect_bg, background(home, R.id.iv_60hz));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.change_refresh_rate_tips),
                HomeTestSupport.lastToast());

        HomeActivity again = HomeTestSupport.launch();
        assertEquals(R.drawable.select_bg, background(again, R.id.iv_72hz));
        // The highlighted rate also takes the white text colour, compared as a resolved colour
        // value.
        assertEquals(home.getColor(R.color.white), ((TextView) again.findViewById(R.id.iv_72hz)).getCurrentTextColor());
        assertEquals(R.drawable.unselect_bg, background(again, R.id.iv_90hz));
    }

    /**
     * Compares backgrounds by the resource id Robolectric records each drawable was created from,
     * since the drawable objects themselves can't be compared by resource.
     */
    private static int background(HomeActivity home, int id) {
        return shadowOf(home.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
