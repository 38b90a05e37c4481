/*
 * Sets Build.PRODUCT to "eva" before building DisplayObserverHelper, then records every add and
 * remove the helper forwards. A display is added through Glasses. The registered
 * Display3566Listener is then found by reflection in DisplayManagerGlobal and called directly,
 * because that type is only reachable by name at run time. Both events must arrive in order, with
 * the display's type and width.
 */
package com.beltetec.glassesdisplayplugevent;

import static org.junit.Assert.assertEquals;

import android.hardware.display.DisplayManagerGlobal;
import android.os.Build;

import com.beltetec.glassesdisplayplugevent.display.DisplayObserverHelper;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** B2: on the "eva" product the display comes and goes through the ROM's 3566 listener. */
@RunWith(RobolectricTestRunner.class)
public class EvaDisplayTest {

    @Test
    public void evaRomDisplayEventsAreForwarded() throws Exception {
        // Set before the helper is built, so its constructor sees the eva product when it
        // registers its listener.
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "eva");
        DisplayObserverHelper helper = new DisplayObserverHelper(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        helper.registerIDisplayEvent(new IGlassesEvent.IDisplayEvent() {
            @Override
            public void onDisplayAdd(int type, int width, int height) {
                // Only type and width are recorded; the width shows the display's size was looked
                // up for the given id.
                events.add("add " + type + " " + width);
            }

            @Override
            public void onDisplayRemove(int type, int width, int height) {
                events.add("remove " + type + " " + width);
            }
        });

        // the ROM's display service tells its 3566 listeners only
        int id = Glasses.addDisplay(2, 1920, 1080);
        // Loaded by name at run time, because the test compiles against Android's DisplayManager,
        // which does not declare this type.
        Class<?> type = Class.forName("android.hardware.display.DisplayManager$Display3566Listener");
        Object listener = eva3566Listener(type);
        // Calling the listener's callbacks directly with the new display's id does what the
        // display service would do on the eva ROM.
        type.getMethod("onDisplay3566Added", int.class).invoke(listener, id);
        type.getMethod("onDisplay3566Removed", int.class).invoke(listener, id);
        assertEquals(List.of("add 2 1920", "remove 2 1920"), events);
    }

    /** The registered listener of the eva ROM's type (the test compiles against Android's DisplayManager). */
    private static Object eva3566Listener(Class<?> type) {
        // Each entry in mDisplayListeners is a delegate whose mListener field holds the listener
        // that was registered.
        List<?> delegates = ReflectionHelpers.getField(DisplayManagerGlobal.getInstance(), "mDisplayListeners");
        for (Object delegate : delegates) {
            Object listener = ReflectionHelpers.getField(delegate, "mListener");
            if (type.isInstance(listener)) {
                return listener;
            }
        }
        // Reached only when no delegate holds a listener of the given type, which fails the test.
        throw new AssertionError("no 3566 listener registered");
    }
}
