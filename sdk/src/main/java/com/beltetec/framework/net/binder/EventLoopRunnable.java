/*
 * Abstract Runnable base that carries a long handle, plus an optional connection id and payload
 * object, for subclasses to use in run. Fields that a constructor does not set keep 0 or null.
 */
package com.beltetec.framework.net.binder;

public abstract class EventLoopRunnable implements Runnable {
    protected long handler = 0;
    protected int connId = 0;

    protected Object object = null;

    public EventLoopRunnable(long handler) {
        this.handler = handler;
    }

    public EventLoopRunnable(long handler, int connId) {
        this.handler = handler;
        this.connId = connId;
    }

    public EventLoopRunnable(long handler, Object obj) {
        this.handler = handler;
        this.object = obj;
    }

    public EventLoopRunnable(long handler, int connId, Object obj) {
        this.handler = handler;
        this.connId = connId;
        this.object = obj;
    }
}
