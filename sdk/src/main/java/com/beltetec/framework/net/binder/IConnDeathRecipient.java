/*
 * When the remote binder dies, removes the wrapped Connection using the Connection's own id.
 */
package com.beltetec.framework.net.binder;

import android.os.IBinder;

public class IConnDeathRecipient implements IBinder.DeathRecipient {
    protected Connection conn = null;

    public IConnDeathRecipient(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void binderDied() {
        conn.removeConnection(conn.getConnId());
    }
}
