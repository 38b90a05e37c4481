/*
 * Drives the loading overlay through the manager's status changes, checking its visibility after
 * each drain of the main looper. One test walks a single ordered scenario, and each step starts
 * from the state the previous one leaves. First connect shows it, sdkFailed hides it, and
 * displayAdd shows it again until the timeout. Then a back-to-back show and hide leaves it hidden.
 * Last, a connect with a second activity in front opens a dialog on that activity.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;

import com.beltetec.glassescontrol.base.DialogLoading;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A14: connect shows the loading overlay, an end state hides it, and it hides itself after 10 s; a
 * hide right after a show wins, and the overlay shows on the activity in front.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingOverlayTest {

    @Test
    public void overlayFollowsStatusAndTimesOut() {
        HomeTestSupport.launch();
        XREALManager.getInstance().changeStatus(IGlassesStatus.Status.connect);
        // The main looper is drained so that any work the status change posts has run before
        // visibility is checked.
        ShadowLooper.idleMainLooper();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        XREALManager.getInstance().changeStatus(IGlassesStatus.Status.sdkFailed);
        ShadowLooper.idleMainLooper();
        assertFalse(loading.isShowing());

        XREALManager.getInstance().changeStatus(IGlassesStatus.Status.displayAdd);
        ShadowLooper.idleMainLooper();
        assertTrue(loading.isShowing());
        // Nine seconds is still short of the 10 s timeout, so the overlay must remain visible
        // here.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(loading.isShowing());
        // One more second reaches the full 10 s, which must hide the overlay with no status
        // change.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(loading.isShowing());

        // shown and hidden at once, as around a quick operation: it stays hidden
        DialogLoading.get().showLoading();
        DialogLoading.get().hideLoading();
        // The looper is drained only after both calls, so the check shows the hide wins even when
        // it comes straight after the show.
        ShadowLooper.idleMainLooper();
        assertFalse(loading.isShowing());

        // with another activity in front, the overlay shows on that one
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        XREALManager.getInstance().changeStatus(IGlassesStatus.Status.connect);
        ShadowLooper.idleMainLooper();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        // The dialog's context wraps the activity it was built on; unwrapping it once must give
        // the second activity, not the home one.
        assertSame(second, ((ContextWrapper) overlay.getContext()).getBaseContext());
    }
}
