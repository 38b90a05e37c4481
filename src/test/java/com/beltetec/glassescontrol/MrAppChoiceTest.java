/*
 * Registers one launchable app in Robolectric's package manager and picks it from the home
 * screen's list. It then checks the app is saved under SAVE_MR_PKG_NAME, shown in place of the add
 * row, and that the picker is popped. A relaunch shows the stored app, and its delete button
 * clears the preference and brings the add row back. A stored package that isn't installed also
 * brings back the add row.
 */
package com.beltetec.glassescontrol;

import static com.beltetec.glassescontrol.HomeTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.glassescontrol.helper.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** A5: the picker lists launchable apps; the choice is stored, shown, deleted and restored. */
@RunWith(RobolectricTestRunner.class)
public class MrAppChoiceTest {

    @Test
    public void chosenAppIsStoredShownAndDeleted() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mrApp = new ComponentName("com.example.mr", "com.example.mr.Main");
        pm.addActivityIfNotPresent(mrApp);
        // The MAIN/LAUNCHER filter is what makes the activity launchable, so the picker is
        // expected to list exactly this one app.
        pm.addIntentFilterForActivity(mrApp, launcherFilter());

        HomeActivity home = HomeTestSupport.launch();
        home.findViewById(R.id.ll_add_app).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = home.findViewById(R.id.rv_view);
        // Under Robolectric the list gets no layout pass of its own, so it is measured and laid
        // out by hand to create the child row that is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("com.example.mr", SPUtils.getInstance().getString("SAVE_MR_PKG_NAME"));
        assertEquals(View.GONE, home.findViewById(R.id.ll_add_app).getVisibility());
        assertEquals("com.example.mr", text(home, R.id.tv_pkg_name));
        // No back stack entries left means the picker fragment was removed once the choice was
        // made.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

        HomeActivity again = HomeTestSupport.launch();
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_select_app).getVisibility());
        again.findViewById(R.id.iv_delete).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_add_app).getVisibility());
        // After delete, the stored package reads back as an empty string.
        assertEquals("", SPUtils.getInstance().getString("SAVE_MR_PKG_NAME"));

        // This package was never registered with the package manager, so the relaunch must treat
        // the stored choice as missing.
        SPUtils.getInstance().put("SAVE_MR_PKG_NAME", "com.example.gone");
        HomeActivity uninstalled = HomeTestSupport.launch();
        assertEquals(View.VISIBLE, uninstalled.findViewById(R.id.ll_add_app).getVisibility());
    }

    /**
     * Builds the MAIN action with LAUNCHER category filter that home-screen apps declare.
     */
    private static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }
}
