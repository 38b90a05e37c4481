/*
 * ServiceConnection base that keeps the server name and connector handle; Connector subclasses it
 * anonymously to supply the callbacks.
 */
package com.beltetec.framework.net.binder;

import android.content.ServiceConnection;

public abstract class IConnector implements ServiceConnection {
    protected byte[] serverName = null;
    protected long connectorHandle = 0;

    public IConnector(byte[] serverName, long connectorHandle) {
        this.serverName = serverName;
        this.connectorHandle = connectorHandle;
    }
}
