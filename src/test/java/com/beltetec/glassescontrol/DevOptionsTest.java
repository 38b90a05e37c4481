/*
 * Opens the developer dialog with a long press on the title, finds its views by walking the first
 * fragment's view tree, then clicks both switches and checks the keys SPUtils stores.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.beltetec.glassescontrol.helper.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A6: a long press on the title opens Dev-Options, whose two switches store their keys. */
@RunWith(RobolectricTestRunner.class)
public class DevOptionsTest {

    @Test
    public void longPressOpensDevOptions() {
        HomeActivity home = HomeTestSupport.launch();
        home.findViewById(R.id.tv_top).performLongClick();
        // The dialog fragment is added through the main looper, so the looper must idle before the
        // fragment list is read.
        ShadowLooper.idleMainLooper();

        List<View> views = new ArrayList<>();
        collect(home.getSupportFragmentManager().getFragments().get(0).getView(), views);
        // The exact-class filter skips TextView subclasses such as Switch, so the first plain
        // TextView found is the title.
        assertEquals("Dev-Options", ((TextView) views.stream().filter(v -> v.getClass() == TextView.class)
                .findFirst().get()).getText());
        List<Switch> switches = new ArrayList<>();
        views.stream().filter(v -> v instanceof Switch).forEach(v -> switches.add((Switch) v));
        assertEquals(2, switches.size());
        // The switches start from the stored values: the log switch off, and OTA_SKIP on as App
        // sets it at first start.
        assertFalse(switches.get(0).isChecked());
        assertTrue(switches.get(1).isChecked());

        switches.get(0).performClick();
        switches.get(1).performClick();
        assertTrue(SPUtils.getInstance().getBoolean("GLASSES_DEVICE_LOG"));
        // The default of true means a false result proves the click wrote false.
        assertFalse(SPUtils.getInstance().getBoolean("OTA_SKIP", true));
    }

    /**
     * Depth-first, parent before children, so the list keeps layout order and the title comes
     * before the switches.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
