/*
 * Walks one Air device through GlassesManager: a config that refuses its type, a new attach intent
 * under an open config, a denied and then re-asked USB permission, and an update that ends by
 * reconnecting. ConnectEvents records the callbacks, and getGlassesState is checked after each
 * step.
 */
package com.beltetec.nebula.controlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.beltetec.host.Glasses;
import com.beltetec.host.ShadowUsbSystem;
import com.beltetec.nebula.controlmanager.GlassesManager.GlassesState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * B1 with Air glasses: a refused type is not started; a new attach intent starts it; a denied
 * permission is asked again on requestRejectPermission, for the glasses and not another USB
 * device; after an update the USB check reconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesManagerAirTest {

    @Test
    public void airGlassesThroughRefusalDenialAndUpdate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GlassesManager manager = GlassesManager.getInstance();
        ConnectEvents events = new ConnectEvents();
        manager.startGlasses(events);
        // Type 2 is listed as not supported, so plugging type-2 glasses below must leave the
        // manager uninitialized with no callbacks.
        GlassesManager.setGlassesConfig(new GlassesConfig.Builder().notSupportDevices(Collections.singletonList(2)).build());
        ShadowUsbSystem.userGrants = false;
        Glasses.plugAir(2, false);
        // a USB receiver, which the device list gives before the glasses
        UsbDevice receiver = Glasses.device(0x46d, 0xc52b, 1);
        Glasses.plug(false, receiver);
        // The condition never holds, so this only lets 300 ms pass for queued work before the
        // checks that nothing happened.
        Glasses.runUntil(() -> false, Duration.ofMillis(300));
        assertEquals(GlassesState.uninitialized, manager.getGlassesState());
        assertTrue(events.events.isEmpty());

        GlassesManager.setGlassesConfig(new GlassesConfig.Builder().build());
        // With the config replaced, the attach intent makes the manager report type 2 and ask for
        // permission. The permission is refused, which leaves the state at start_polling.
        manager.sendOnNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(Glasses.runUntil(() -> events.events.contains("usb false"), Duration.ofSeconds(5)));
        assertEquals(GlassesState.start_polling, manager.getGlassesState());

        ShadowUsbSystem.userGrants = true;
        manager.requestRejectPermission();
        assertTrue(Glasses.runUntil(() -> events.events.contains("connect"), Duration.ofSeconds(5)));
        assertEquals(List.of("type 2", "usb false", "usb true", "connect"), events.events);
        assertEquals(GlassesState.usb_connect, manager.getGlassesState());
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The receiver is first in the device list yet never gets permission, so the renewed
        // request went to the glasses.
        assertEquals(receiver, usb.getDeviceList().values().iterator().next());
        assertFalse(usb.hasPermission(receiver));

        manager.otaStart();
        assertEquals(GlassesState.usb_ota, manager.getGlassesState());
        boolean[] checked = new boolean[1];
        // A successful finish runs the USB check, calls back and returns the state to usb_connect.
        manager.otaFinish(true, () -> checked[0] = true);
        assertTrue(Glasses.runUntil(() -> checked[0], Duration.ofSeconds(5)));
        assertEquals(GlassesState.usb_connect, manager.getGlassesState());
    }
}
