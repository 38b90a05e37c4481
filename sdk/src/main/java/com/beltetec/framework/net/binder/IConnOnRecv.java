/*
 * Binder stub through which the remote side pushes messages, file descriptors and close notices;
 * each call is forwarded to the Connection with the connection id the sender supplied.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public class IConnOnRecv extends IConnection.Stub {
    protected Connection callback = null;

    public IConnOnRecv(Connection callback) {
        this.callback = callback;
    }

    @Override
    public void sendRecvMessage(int connId, byte[] recvbuf) throws RemoteException {
        callback.onMessage(connId, recvbuf);
    }

    @Override
    public void sendRecvFd(int connId, ParcelFileDescriptor fd, byte[] msgBuf) throws RemoteException {
        // detachFd gives the raw descriptor to the Connection; when no descriptor is sent, -1 is
        // passed.
        if (fd != null) {
            callback.onFd(connId, fd.detachFd(), msgBuf);
        } else {
            callback.onFd(connId, -1, msgBuf);
        }
    }

    @Override
    public void sendRecvClose(int connId) throws RemoteException {
        callback.removeConnection(connId);
    }
}
