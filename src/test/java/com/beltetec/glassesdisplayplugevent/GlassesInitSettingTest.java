/*
 * Registers plug, display and HDMI listeners on the shared GlassesInitSetting, then drives the
 * fake USB and display system through a plug-in, an unplug and a second plug-in. At each step it
 * checks both the order in which callbacks arrive and what the query methods answer. All callbacks
 * append to one list, so a single assertEquals fixes the relative order across listener kinds.
 */
package com.beltetec.glassesdisplayplugevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.beltetec.glassesdisplayplugevent.display.CheckDisplayResult;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * B2: USB plug events reach the listeners for recognised glasses or for all devices; the glasses'
 * display is found, is HDMI and is reported on add and remove; the series follow the type.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesInitSettingTest {
    /**
     * CopyOnWriteArrayList lets callbacks delivered off the test thread append while the test
     * reads or clears the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void plugAndDisplayEvents() {
        GlassesInitSetting setting = GlassesInitSetting.getInstance();
        setting.registerIUsbPlugEvent(new Plug("glasses"));
        setting.registerIUsbPlugEvent(true, new Plug("any"));
        setting.registerIDisplayEvent(new IGlassesEvent.IDisplayEvent() {
            @Override
            public void onDisplayAdd(int type, int width, int height) {
                events.add("display+ " + type + " " + width + "x" + height);
            }

            @Override
            public void onDisplayRemove(int type, int width, int height) {
                events.add("display- " + type + " " + width + "x" + height);
            }
        });
        setting.registerIHdmiEvent(new IGlassesEvent.IHdmiEvent() {
            @Override
            public void onHdmiAdd() {
                events.add("hdmi+");
            }

            @Override
            public void onHdmiRemove() {
                events.add("hdmi-");
            }
        });
        // Before anything is plugged, no HDMI display is seen and the glasses type is -1.
        assertFalse(setting.checkHdmi());
        assertEquals(-1, setting.checkDisplayInfo().getGlassesType());

        // An unrecognised device comes first. Only the listener registered for all devices hears
        // of it, as type -1, and the glasses listener stays silent.
        Glasses.plug(true, Glasses.device(0x1234, 0x5678, 1));
        // This extra display is not the glasses' one, so it must produce no display event and must
        // not be picked by checkDisplayInfo.
        ShadowDisplayManager.addDisplay("w800dp-h600dp");
        Glasses.plugAir(10, true);
        ShadowLooper.idleMainLooper();
        // The glasses' own plug event comes after the HDMI and display events, and only the
        // 1920x1080 display is reported.
        assertEquals(List.of("any -1", "hdmi+", "display+ 10 1920x1080", "glasses 10"), events);
        CheckDisplayResult result = setting.checkDisplayInfo();
        assertEquals(10, result.getGlassesType());
        assertEquals(1920, result.getWidth());
        assertTrue(setting.isXREALDisplay(result.getHdmiDisplay()));
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        // The phone's default display is rejected, so the check tells displays apart rather than
        // accepting any display.
        assertFalse(setting.isXREALDisplay(displays.getDisplay(Display.DEFAULT_DISPLAY)));
        assertTrue(setting.checkHdmi());
        assertTrue(setting.isHSeriesGlasses10_11());
        assertFalse(setting.isGSeriesGlasses());

        events.clear();
        Glasses.unplug();
        ShadowLooper.idleMainLooper();
        // On unplug the USB listeners hear first, then the HDMI and display removals follow. The
        // removal repeats the type and size given on add.
        assertEquals(List.of("any out", "glasses out", "hdmi-", "display- 10 1920x1080"), events);
        assertFalse(setting.checkHdmi());
        assertNull(setting.checkDisplayInfo().getHdmiDisplay());
        // No looper idle is needed here: the series checks follow the newly plugged type 7 at
        // once.
        Glasses.plugAir(7, true);
        assertTrue(setting.isGSeriesGlasses());
        assertFalse(setting.isHSeriesGlasses10_11());
    }

    private class Plug implements IGlassesEvent.IUsbPlugEvent {
        private final String mName;

        Plug(String name) {
            mName = name;
        }

        @Override
        public void onPlugIn(int glassesType) {
            events.add(mName + " " + glassesType);
        }

        @Override
        public void onPlugOut() {
            events.add(mName + " out");
        }
    }
}
