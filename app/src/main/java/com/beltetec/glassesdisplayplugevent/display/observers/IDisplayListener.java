/*
 * Callbacks by which display observers report that a display id was added, removed or changed.
 */
package com.beltetec.glassesdisplayplugevent.display.observers;

public interface IDisplayListener {
    void onDisplayAdd(int displayId);

    void onDisplayRemove(int displayId);

    void onDisplayChanged(int displayId);
}
