/*
 * A single background HandlerThread for the process, built on first getInstance; its handler runs
 * posted work there. StopEventLoop quits that thread, but the same instance is still returned
 * afterwards.
 */
package com.beltetec.framework.net.binder;

import android.os.Handler;
import android.os.HandlerThread;

public class EventLoop {
    private static final String TAG = "EventLoop";
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private EventLoop() {
        handlerThread = new HandlerThread("EventLoop");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    public static EventLoop getInstance() {
        return EventLoopLoader.INSTANCE;
    }

    public static void StopEventLoop() {
        getInstance().getHandlerThread().quit();
    }

    /**
     * Holder class: class initialization builds the one instance, and starts its thread, on the
     * first getInstance call.
     */
    private static class EventLoopLoader {
        private static final EventLoop INSTANCE = new EventLoop();
    }
}
