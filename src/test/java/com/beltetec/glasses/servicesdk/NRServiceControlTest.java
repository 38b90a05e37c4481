/*
 * Runs NRServiceControl against simulated glasses from the Glasses host stub, whose reported
 * values are steered by system properties: glasses.modeMask, glasses.id and glasses.startupState.
 * Before startSdk every gated getter gives its default and setters give false. After startSdk
 * reports true through its callback, the calls reach the glasses. After stopSdk the defaults come
 * back. Method errors arrive through onServiceMethodError on the callback given to the
 * constructor.
 */
package com.beltetec.glasses.servicesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * B3: gated calls give their defaults until the SDK starts and reach the glasses after; caches,
 * mode mask, LED checks, firmware formats, error codes and the startup-state wait.
 */
@RunWith(RobolectricTestRunner.class)
public class NRServiceControlTest {
    /**
     * Collects what startSdk and startBackgroundSdk report. It is cleared before the second start
     * so the wait below sees only the new result.
     */
    private final List<Object> results = new ArrayList<>();

    @Test
    public void gatedCallsAndStartupRules() {
        Application app = RuntimeEnvironment.getApplication();
        // keeps the app's own connect out of the way
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Read when the SDK starts. This mask of 10 is what yields [2, 4] from
        // getSupportedDisplayMode below.
        System.setProperty("glasses.modeMask", "10");
        List<Integer> errors = new ArrayList<>();
        NRServiceControl sdk = new NRServiceControl(app, new AbsNRCallback() {
            @Override
            public void onServiceMethodError(int errorCode) {
                errors.add(errorCode);
            }
        });
        // Not started yet, so each call returns its default without reaching the glasses.
        assertFalse(sdk.set2D3D(4));
        assertEquals(-1, sdk.getBrightness());
        assertEquals("", sdk.getGlassesID());
        assertTrue(sdk.getSupportedDisplayMode().isEmpty());
        assertArrayEquals(new int[]{-1, -1, -1, -1}, sdk.getLedRgbMode());
        assertEquals(List.of(), sdk.getPropertyKeys());

        Glasses.plugAir(2, true);
        // The result is already in results on the next line, so this start reports before
        // returning.
        sdk.startSdk(results::add);
        assertEquals(List.of(true), results);
        assertTrue(sdk.set2D3D(4));
        assertEquals(4, sdk.get2D3D());
        assertEquals(List.of(2, 4), sdk.getSupportedDisplayMode());
        assertTrue(sdk.setBrightness(5));
        assertEquals(5, sdk.getBrightness());
        // 99 is refused. setBrightness returns false and reports error code 2 exactly once, since
        // errors holds only [2].
        assertFalse(sdk.setBrightness(99));
        assertEquals(List.of(2), errors);

        assertEquals("STANDIN-GLASSES-0001", sdk.getGlassesID());
        System.setProperty("glasses.id", "OTHER");
        // The changed property has no effect: the ID read above is cached for as long as this
        // start lasts.
        assertEquals("STANDIN-GLASSES-0001", sdk.getGlassesID());

        // The LED mode needs four entries: three entries are refused, and so is 256, while 255 is
        // accepted.
        assertFalse(sdk.setLedRgbMode(new int[]{1, 2, 3}));
        assertFalse(sdk.setLedRgbMode(new int[]{1, 2, 256, 4}));
        assertTrue(sdk.setLedRgbMode(new int[]{1, 2, 255, 4}));
        assertArrayEquals(new int[]{1, 2, 255, 4}, sdk.getLedRgbMode());

        // The argument picks which firmware parts are joined and how: 2, 3 and 1 each give a
        // different string from the same parts.
        assertEquals("05.5.08.059_02.4.00.018_01_00_13", sdk.getGlassesUIFw(2));
        assertEquals("05.5.08.059_2.1.0_1.0.2_02.4.00.018", sdk.getGlassesUIFw(3));
        assertEquals("05.5.08.059_20240228", sdk.getGlassesUIFw(1));
        assertEquals("05.5.08.059_2024022802.4.00.018dsp_01_00_13", sdk.getGlassesFw());
        assertEquals("05.5.08.060_02.4.00.020_01_00_14", sdk.getGlassesInternalUIFw(2));
        // A format number with no known layout gives an empty string.
        assertEquals("", sdk.getGlassesInternalUIFw(7));
        sdk.setPropertyFlag("nr_property_loader", 1);
        assertEquals(List.of("nr_property_loader"), sdk.getPropertyKeys());

        sdk.stopSdk();
        // After stopSdk the calls are gated again and give their defaults.
        assertEquals(-1, sdk.get2D3D());
        assertEquals("", sdk.getGlassesID());

        // H-series glasses whose display is still starting: the start waits for action 32
        Glasses.unplug();
        Glasses.plugAir(10, true);
        // With startupState 0, startBackgroundSdk does not report at once. results stays empty
        // until the wait ends within three seconds.
        System.setProperty("glasses.startupState", "0");
        results.clear();
        sdk.startBackgroundSdk(results::add);
        assertEquals(List.of(), results);
        assertTrue(Glasses.runUntil(() -> !results.isEmpty(), Duration.ofSeconds(3)));
        assertEquals(List.of(true), results);
        // every start builds a fresh cache
        assertEquals("OTHER", sdk.getGlassesID());
    }
}
