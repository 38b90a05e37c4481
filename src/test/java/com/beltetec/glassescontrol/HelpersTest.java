/*
 * Tests three helpers against the Glasses USB stub and the Robolectric main looper:
 * UsbAttachHelper's timed polling, AutoLogcatHelper.autoStart reading log_config.json from the
 * external cache dir, and UsbPermissionHelper's device lookups. Each test moves looper time or
 * writes its files itself, and the callbacks collect into plain lists that the asserts read.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import com.beltetec.evapro.autologcat.AutoLogcatHelper;
import com.beltetec.glassescontrol.manager.UsbAttachHelper;
import com.beltetec.host.Glasses;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * B5: UsbAttachHelper's polling result, AutoLogcatHelper.autoStart's config rules and the USB
 * permission helper's lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void usbAttachPollingGivesUpOrFindsGlasses() {
        List<Boolean> results = new ArrayList<>();
        UsbAttachHelper.getInstance().checkUsbAttach(results::add);
        // Ten seconds of looper time pass with no glasses and no answer. One more second ends the
        // polling with false, so it gives up between 10 and 11 seconds.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(List.of(), results);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(false), results);

        // Glasses plugged two seconds into the second poll are found within the next second, which
        // adds true.
        UsbAttachHelper.getInstance().checkUsbAttach(results::add);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Glasses.plug(true, Glasses.device(0x3318, 0x423, 1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(false, true), results);
    }

    @Test
    public void autoStartFollowsConfigFileThenManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(app.getExternalCacheDir(), "auto_log");
        // With no log_config.json, nothing starts and no auto_log directory appears.
        AutoLogcatHelper.autoStart(app);
        assertFalse(logs.exists());
        // auto 0 still starts nothing. Only auto 1 below creates the auto_log directory.
        write(new File(app.getExternalCacheDir(), "log_config.json"), "{\"auto\": 0}");
        AutoLogcatHelper.autoStart(app);
        assertFalse(logs.exists());
        write(new File(app.getExternalCacheDir(), "log_config.json"), "{\"auto\": 1}");
        AutoLogcatHelper.autoStart(app);
        assertTrue(logs.isDirectory());
        AutoLogcatHelper.stop();
    }

    @Test
    public void usbPermissionHelperFindsAirGlasses() {
        UsbPermissionHelper helper = UsbPermissionHelper.getInstance();
        List<UsbDevice> answered = new ArrayList<>();
        // With no glasses plugged, the callback runs before requestPermission returns, with a null
        // device.
        helper.requestPermission((granted, device) -> answered.add(device));
        assertEquals(1, answered.size());
        assertNull(answered.get(0));

        // Plugged without permission, so hasPermission stays false until the request is granted.
        Glasses.plug(false, Glasses.device(0x3318, 0x431, 1));
        assertFalse(helper.hasPermission());
        helper.requestPermission((granted, device) -> answered.add(granted ? device : null));
        ShadowLooper.idleMainLooper();
        // The grant arrives later. Because granted is true, the second answer carries the device
        // rather than null.
        Glasses.runUntil(() -> answered.size() == 2, java.time.Duration.ofSeconds(2));
        assertEquals(0x431, answered.get(1).getProductId());
        assertTrue(helper.hasPermission());
        // The vendor and product overload matches only the plugged product id, so 0x432 gives
        // false.
        assertTrue(helper.hasPermission(0x3318, 0x431));
        assertFalse(helper.hasPermission(0x3318, 0x432));
    }

    /**
     * FileWriter truncates, so each call replaces the whole config rather than appending to it.
     */
    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }
}
