/*
 * Denies the camera permission after the home screen has opened, so the grant made in
 * HomeTestSupport.launch no longer holds when the glasses are plugged.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;
import com.beltetec.nebula.controlmanager.GlassesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A9: without the camera permission the glasses don't connect: app_permission_denied, error 5. */
@RunWith(RobolectricTestRunner.class)
public class CameraPermissionDeniedTest {

    @Test
    public void refusedCameraPermission() {
        HomeActivity home = HomeTestSupport.launch();
        // Must follow launch, since launch grants the camera permission again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Glasses.plugAir(2, true);
        ConnectFailureSupport.assertEnds(home, Status.runPermission, R.string.app_permission_denied, R.string.error5);
        // The glasses manager never leaves uninitialized: the refused permission stops the connect
        // before glasses setup begins.
        assertEquals(GlassesManager.GlassesState.uninitialized, GlassesManager.getInstance().getGlassesState());
    }
}
