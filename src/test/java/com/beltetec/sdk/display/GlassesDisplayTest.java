/*
 * Drives GlassesDisplay and the surface, display and dialog listeners through their callbacks by
 * hand. It compares the full text of the native calls, in order, with one assertEquals. Each
 * listener gets its own handle, 11 to 14, so every record line can be traced to its source.
 */
package com.beltetec.sdk.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.display.DisplayManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beltetec.stub.NativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/** C2: the glasses display and the surface, dialog and display listeners report to the native handle. */
@RunWith(RobolectricTestRunner.class)
public class GlassesDisplayTest {

    @Test
    public void displayAndListenersReportToNativeHandle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Drops the records left from setting up the activity, so only this test's calls are
        // compared.
        NativeHost.takeRecords();

        GlassesDisplay display = new GlassesDisplay(activity, 11);
        display.startDisplay(11);
        display.stopDisplay(11);
        // GlassesDisplay's surface reports only create and destroy; the size change gives no
        // record for handle 11.
        surfaceLifecycle(display.getSurfaceView());
        SurfaceView surface = new SurfaceView(activity);
        surface.getHolder().addCallback(new SurfaceListener(activity, 12));
        surfaceLifecycle(surface);
        // With a null handler the listener runs on this thread's looper, the main one, which the
        // idle below drains.
        activity.getSystemService(DisplayManager.class).registerDisplayListener(new PrimaryDisplayListener(13), null);
        // Adding the display gives event 1 and removing it gives event 2, for the same display id.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        ShadowDisplayManager.removeDisplay(id);
        Dialog dialog = new Dialog(activity);
        GlassesListener listener = new GlassesListener(14);
        dialog.setOnShowListener(listener);
        dialog.setOnCancelListener(listener);
        dialog.show();
        dialog.cancel();
        ShadowLooper.idleMainLooper();

        assertEquals("nativeRunOnGlassesDisplay handle=11 view=null\n"
                + "nativeRunOnGlassesDisplay handle=11 view=null\n"
                + "nativeOnControllerSufaceCreate handle=11 surface=null\n"
                + "nativeOnControllerSufaceDestroy handle=11 surface=null\n"
                + "nativeOnSufaceCreated handle=12\n"
                + "nativeOnSurfaceChanged handle=12 format=1 size=1920x1080\n"
                + "nativeOnSurfaceDestroyed handle=12\n"
                + "nativePrimaryDisplayEvent handle=13 display=" + id + " event=1\n"
                + "nativePrimaryDisplayEvent handle=13 display=" + id + " event=2\n"
                + "nativeGlassesDisplayOnShow handle=14\n"
                + "nativeGlassesDisplayOnCancel handle=14\n", NativeHost.takeRecords());
    }

    /**
     * Calls every callback registered on the view's fake holder in order: created, changed as
     * format 1 at 1920x1080, then destroyed.
     */
    private static void surfaceLifecycle(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 1920, 1080);
            callback.surfaceDestroyed(holder);
        }
    }
}
