/*
 * Sets ShadowUsbSystem to refuse the permission request and plugs glasses with false as the second
 * argument. It expects the usbPermission status with the usb_permission_denied and error6 strings.
 */
package com.beltetec.glassescontrol;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;
import com.beltetec.host.ShadowUsbSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A9: a USB permission the user refuses ends with usb_permission_denied and error 6. */
@RunWith(RobolectricTestRunner.class)
public class UsbPermissionDeniedTest {

    @Test
    public void refusedUsbPermission() {
        HomeActivity home = HomeTestSupport.launch();
        // Set before the plug so the permission request made during the connect is refused.
        ShadowUsbSystem.userGrants = false;
        Glasses.plugAir(2, false);
        ConnectFailureSupport.assertEnds(home, Status.usbPermission, R.string.usb_permission_denied, R.string.error6);
    }
}
