/*
 * Shared by the connect-failure tests. It waits for any of four end statuses, then compares the
 * status line and the error line with the given string resources.
 */
package com.beltetec.glassescontrol;

import static com.beltetec.glassescontrol.HomeTestSupport.string;
import static com.beltetec.glassescontrol.HomeTestSupport.text;
import static org.junit.Assert.assertEquals;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;

/** Runs a connect to its end and checks the status and error lines it leaves. */
final class ConnectFailureSupport {
    private ConnectFailureSupport() {
    }

    static void assertEnds(HomeActivity home, Status status, int statusText, int errorText) {
        // Listing success and the USB-permission end as well makes a wrong outcome fail with its
        // own status instead of waiting out the 30 s limit.
        assertEquals(status, HomeTestSupport.runUntilStatus(Status.sdkSuccess, Status.sdkFailed,
                Status.usbPermission, Status.runPermission));
        assertEquals(string(statusText), text(home, R.id.tv_status));
        assertEquals(string(errorText), text(home, R.id.tv_error));
    }
}
