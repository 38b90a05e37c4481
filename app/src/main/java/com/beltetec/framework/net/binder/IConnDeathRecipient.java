/*
 * Binder calls this when the peer's process dies; it tears down the connection through
 * removeConnection.
 */
package com.beltetec.framework.net.binder;

import android.os.IBinder;

public class IConnDeathRecipient implements IBinder.DeathRecipient {
    protected Connection conn = null;

    public IConnDeathRecipient(Connection conn) {
        this.conn = conn;
    }

    public void binderDied()
    {
        conn.removeConnection(conn.getConnId());
    }
}
