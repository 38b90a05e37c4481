/*
 * Plugs Ella glasses made of several USB parts into GlassesManager and checks that each part's
 * permission is requested and granted before a single connect. It covers the set with and without
 * the RGB camera part, and with an unrelated device present. An update start and finish in between
 * must return to usb_connect within one second.
 */
package com.beltetec.nebula.controlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.beltetec.glassesdisplayplugevent.util.USBVendorProductID;
import com.beltetec.host.Glasses;
import com.beltetec.host.ShadowUsbSystem;
import com.beltetec.nebula.controlmanager.GlassesManager.GlassesState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * B1 with Ella glasses: every part is asked for in turn before the connect (four parts, or three
 * without the RGB camera, another USB device not counting); an update ends at once.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesManagerEllaTest {

    @Test
    public void ellaAsksEveryPartThenConnects() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GlassesManager manager = GlassesManager.getInstance();
        ConnectEvents events = new ConnectEvents();
        manager.startGlasses(events);
        Glasses.plugElla(true, false);
        assertTrue(Glasses.runUntil(() -> events.events.contains("connect"), Duration.ofSeconds(15)));

        // Only requests in the vendor-and-product form count. The set drops repeats, so its four
        // entries show that four distinct parts were asked for.
        Set<String> asked = ShadowUsbSystem.requests.stream().filter(a -> a.startsWith("ai.nreal.vid.pid."))
                .collect(Collectors.toSet());
        assertEquals(Set.of("ai.nreal.vid.pid.1158.22332", "ai.nreal.vid.pid.1449.1664",
                "ai.nreal.vid.pid.3034.19319", "ai.nreal.vid.pid.2071.2313"), asked);
        // One granted permission per part, four in all.
        assertEquals(4, events.events.stream().filter("usb true"::equals).count());

        manager.otaStart();
        boolean[] checked = new boolean[1];
        manager.otaFinish(true, () -> checked[0] = true);
        // A one-second limit: the finish callback must come quickly for these glasses.
        assertTrue(Glasses.runUntil(() -> checked[0], Duration.ofSeconds(1)));
        assertEquals(GlassesState.usb_connect, manager.getGlassesState());

        // without the RGB camera three parts are enough
        Glasses.unplug();
        // Events are cleared after the unplug, so only the second plug-in's callbacks are checked.
        events.events.clear();
        Glasses.plugElla(false, true);
        assertTrue(Glasses.runUntil(() -> events.events.contains("connect"), Duration.ofSeconds(15)));

        // MCU and OV with another USB device are not enough; the audio part coming up later is
        Glasses.unplug();
        events.events.clear();
        Glasses.plug(true, Glasses.device(USBVendorProductID.USB_MCU_APP_B_VID, USBVendorProductID.USB_MCU_APP_B_PID, 2),
                Glasses.device(USBVendorProductID.USB_OV_VID, USBVendorProductID.USB_OV_PID, 3),
                Glasses.device(0x46d, 0xc52b, 1));
        // Two seconds without a connect show that MCU, OV and an unrelated device do not complete
        // the set.
        Glasses.runUntil(() -> false, Duration.ofSeconds(2));
        assertFalse(events.events.contains("connect"));
        // Adding the audio part completes the set, and the connect follows within five seconds.
        Glasses.plug(true, Glasses.device(USBVendorProductID.USB_AUDIO_VID, USBVendorProductID.USB_AUDIO_PID, 2));
        assertTrue(Glasses.runUntil(() -> events.events.contains("connect"), Duration.ofSeconds(5)));
    }
}
