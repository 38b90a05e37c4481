/*
 * Tracks HDMI displays and passes their plug and unplug events on to registered listeners.
 * BaseDisplay picks a platform observer that reports raw display ids through mIDisplayListener.
 * onDisplayAdd looks the id up in DisplayManager, and displayAdd wraps the display in a
 * DisplayModel and keeps it only if the model reports HDMI. Tracked models live in mDisplayIdMap,
 * so displayRemove can still give listeners the display and its size after the system has dropped
 * it. On each add or remove, IHdmiEvent listeners are told first, then IDisplayEvent listeners.
 */
package com.beltetec.glassesdisplayplugevent.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.beltetec.glassesdisplayplugevent.IGlassesEvent;
import com.beltetec.glassesdisplayplugevent.display.observers.BaseDisplay;
import com.beltetec.glassesdisplayplugevent.display.observers.IDisplayListener;
import com.beltetec.logcontrol.LogControl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DisplayObserverHelper {
    /** MR显示屏宽度. */
    public static final int MR_DISPLAY_WIDTH = 3840;
    /** MR显示屏高度. */
    public static final int MR_DISPLAY_HEIGHT = 1080;

    /**
     * Copy-on-write sets ignore duplicate registrations and iterate over a snapshot, so a listener
     * may unregister itself inside a callback. A null can be registered, which is why the loops
     * below skip nulls.
     */
    private final Set<IGlassesEvent.IDisplayEvent> mIDisplayEvents = new CopyOnWriteArraySet<>();
    private final Set<IGlassesEvent.IHdmiEvent> mIHdmiEvents = new CopyOnWriteArraySet<>();

    private final DisplayManager mDisplayManager;
    /**
     * Maps a display id to its model and holds only displays that passed the HDMI check in
     * displayAdd. It is a plain HashMap with no synchronization.
     */
    private final Map<Integer, DisplayModel> mDisplayIdMap = new HashMap<>();

    private final BaseDisplay mBaseDisplay;

    private final IDisplayListener mIDisplayListener = new IDisplayListener() {
        @Override
        public void onDisplayAdd(int displayId) {
            LogControl.i("onDisplayAdded: displayId=" + displayId);
            // getDisplay returns null for an id that has no display, and such an event is logged
            // and dropped.
            Display display = DisplayObserverHelper.this.mDisplayManager.getDisplay(displayId);
            if (display == null) {
                LogControl.i("onDisplayAdded: displayId=" + displayId, "display = null.");
                return;
            }
            DisplayObserverHelper.this.displayAdd(displayId, display);
        }

        @Override
        public void onDisplayRemove(int displayId) {
            LogControl.i("onDisplayRemoved: displayId=" + displayId);
            DisplayObserverHelper.this.displayRemove(displayId);
        }

        @Override
        public void onDisplayChanged(int displayId) {
            LogControl.i("onDisplayChanged: displayId=" + displayId);
        }
    };

    public DisplayObserverHelper(Context context) {
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mBaseDisplay = new BaseDisplay(context, mIDisplayListener);
        // attach clears the map and starts observing before the existing presentation displays are
        // listed, so displays plugged in earlier are picked up by the loop below rather than by
        // the listener.
        this.attach();

        // 获取当前已经插上的显示设备.
        Display[] presentationDisplays =
                mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for (Display presentationDisplay : presentationDisplays) {
            this.displayAdd(presentationDisplay.getDisplayId(), presentationDisplay);
        }
    }

    public void attach() {
        LogControl.w("attach: ");
        // Because the map is cleared on each attach, ids tracked before a detach and re-attach are
        // forgotten, and displayRemove ignores their later removal.
        mDisplayIdMap.clear();
        mBaseDisplay.attach();
    }

    public void detach() {
        LogControl.w("detach: ");
        mBaseDisplay.detach();
    }

    private void displayAdd(int displayId, Display display) {
        final DisplayModel displayModel = new DisplayModel(display);
        LogControl.i(displayModel.toString());

        // Non-HDMI displays fire no events and are not stored.
        if (!displayModel.isHdmi()) {
            return;
        }
        for (IGlassesEvent.IHdmiEvent event : mIHdmiEvents) {
            if (event != null) {
                event.onHdmiAdd();
            }
        }

        mDisplayIdMap.put(displayId, displayModel);

        for (IGlassesEvent.IDisplayEvent event : mIDisplayEvents) {
            if (event != null) {
                event.onDisplayAdd(displayModel.getNrealDisplay(),
                        displayModel.getWidth(),
                        displayModel.getHeight());
            }
        }
    }

    private void displayRemove(int displayId) {
        LogControl.i(displayId);

        // Unknown ids, such as non-HDMI displays that were never stored, return here without
        // firing any events.
        final DisplayModel displayModel = mDisplayIdMap.get(displayId);
        if (displayModel == null) {
            return;
        }
        LogControl.i(displayModel.toString());
        mDisplayIdMap.remove(displayId);

        if (!displayModel.isHdmi()) {
            return;
        }
        for (IGlassesEvent.IHdmiEvent event : mIHdmiEvents) {
            if (event != null) {
                event.onHdmiRemove();
            }
        }

        for (IGlassesEvent.IDisplayEvent event : mIDisplayEvents) {
            if (event != null) {
                event.onDisplayRemove(displayModel.getNrealDisplay(), displayModel.getWidth(),
                        displayModel.getHeight());
            }
        }
    }

    public void registerIDisplayEvent(IGlassesEvent.IDisplayEvent event) {
        LogControl.w(event);
        mIDisplayEvents.add(event);
    }

    public void unregisterIDisplayEvent(IGlassesEvent.IDisplayEvent event) {
        LogControl.w(event);
        mIDisplayEvents.remove(event);
    }

    public void registerIHdmiEvent(IGlassesEvent.IHdmiEvent event) {
        LogControl.w(event);
        mIHdmiEvents.add(event);
    }

    public void unregisterIHdmiEvent(IGlassesEvent.IHdmiEvent event) {
        LogControl.w(event);
        mIHdmiEvents.remove(event);
    }
}
