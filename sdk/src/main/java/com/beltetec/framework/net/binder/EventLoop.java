/*
 * Process-wide singleton that owns one HandlerThread named EventLoop and a Handler bound to its
 * looper, so work posted to the handler runs in order on that one thread. The holder class creates
 * the instance, and starts its thread, on the first getInstance call. StopEventLoop quits the
 * looper, but the instance and handler stay in place.
 */
package com.beltetec.framework.net.binder;

import android.os.Handler;
import android.os.HandlerThread;

public class EventLoop {
    private static final String TAG = "EventLoop";
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private static class EventLoopLoader {
        private static final EventLoop INSTANCE = new EventLoop();
    }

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
}
