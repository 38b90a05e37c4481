/*
 * Clicks the SDK version line on the home screen and reads back the activity intent the shadow
 * application recorded.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A2: the SDK version line opens the FAQ in a browser. */
@RunWith(RobolectricTestRunner.class)
public class FaqLinkTest {

    @Test
    public void sdkVersionLineOpensFaq() {
        HomeActivity home = HomeTestSupport.launch();
        home.findViewById(R.id.tv_sdk_version).performClick();
        // Robolectric records started activities instead of running them, so the intent is read
        // from the shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A plain ACTION_VIEW with this data string, with no explicit component.
        assertEquals("https://docs.example/Tools/ControlGlasses", started.getDataString());
    }
}
