/*
 * Turns each GlassesManager callback into a short string appended to one list, so a test can
 * assert a whole sequence in order.
 */
package com.beltetec.nebula.controlmanager;

import com.beltetec.nebula.controlmanager.control.callback.AbstractConnectCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what GlassesManager tells its caller, in order. */
class ConnectEvents extends AbstractConnectCallback {
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onConnect() {
        events.add("connect");
    }

    @Override
    public void onDisconnect() {
        events.add("disconnect");
    }

    @Override
    public void onGlassesType(int glassesType) {
        events.add("type " + glassesType);
    }

    @Override
    public void onUSBPermission(String type, boolean success) {
        // Only the result is kept; the type argument is dropped.
        events.add("usb " + success);
    }
}
