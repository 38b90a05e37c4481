package com.beltetec.nebula.controlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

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
 * without the RGB camera); an update ends at once.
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

        Set<String> asked = ShadowUsbSystem.requests.stream().filter(a -> a.startsWith("ai.nreal.vid.pid."))
                .collect(Collectors.toSet());
        assertEquals(Set.of("ai.nreal.vid.pid.1158.22332", "ai.nreal.vid.pid.1449.1664",
                "ai.nreal.vid.pid.3034.19319", "ai.nreal.vid.pid.2071.2313"), asked);
        assertEquals(4, events.events.stream().filter("usb true"::equals).count());

        manager.otaStart();
        boolean[] checked = new boolean[1];
        manager.otaFinish(true, () -> checked[0] = true);
        assertTrue(Glasses.runUntil(() -> checked[0], Duration.ofSeconds(1)));
        assertEquals(GlassesState.usb_connect, manager.getGlassesState());

        // without the RGB camera three parts are enough
        Glasses.unplug();
        events.events.clear();
        Glasses.plugElla(false, true);
        assertTrue(Glasses.runUntil(() -> events.events.contains("connect"), Duration.ofSeconds(15)));
    }
}
