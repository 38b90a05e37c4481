/*
 * Holds one binder link: a local id, the peer's id, the peer's IConnection for sending, and native
 * callback pointers for delivering. Outgoing calls (sendMessage, sendFd, close) call the peer's
 * interface with remoteConnId. Incoming events (onMessage, onFd, removeConnection) forward to
 * static native functions together with the stored callback and connHandle. linkToDeath needs
 * connForSend and connOnDeath set first. clear, run by close and removeConnection, unlinks the
 * death recipient and drops the receive and death objects.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.NoSuchElementException;

public class Connection {

    private final static String TAG = "Connection";

    private int connId;
    private int remoteConnId;
    private IConnection connForSend;
    private IConnection connOnRecv;
    private IConnDeathRecipient connOnDeath;

    /**
     * Stays 0 unless setConnHandle is called; it is passed to native code as is.
     */
    private long connHandle = 0;

    private long nativeOnMessageCallback;
    private long nativeOnFdCallback;
    private long nativeRemoveConnectionCallback;

    /**
     * False when there is no peer interface or the binder call throws; true only means the call
     * returned.
     */
    public boolean sendMessage(byte[] data) {
        if (getConnForSend() == null) {
            return false;
        }
        try {
            getConnForSend().
                    sendRecvMessage(getRemoteConnId(), data);
            return true;
        } catch (RemoteException e) {
        }
        return false;
    }

    public boolean sendFd(int fd, byte[] data) {
        if (getConnForSend() == null) {
            return false;
        }
        try {
            // A negative fd sends the data with a null descriptor.
            if (fd >= 0) {
                // adoptFd takes ownership of fd, and detachFd afterwards hands it back so the
                // caller's fd stays open, also when the send throws.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
                try {
                    getConnForSend().sendRecvFd(getRemoteConnId(), pfd, data);
                } finally {
                    pfd.detachFd();
                }
            } else {
                getConnForSend().sendRecvFd(getRemoteConnId(), null, data);
            }
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The peer is told on a best-effort basis; a failed call is ignored and local cleanup still
     * runs.
     */
    public void close() {
        if (getConnForSend() != null) {
            try {
                getConnForSend().sendRecvClose(getRemoteConnId());
            } catch (RemoteException e) {
            }
        }
        clear();
    }

    /**
     * Throws NullPointerException if connForSend is unset; once linked, the peer's death calls
     * IConnDeathRecipient.binderDied, which ends in removeConnection.
     */
    public void linkToDeath() throws RemoteException {
        getConnForSend().asBinder().linkToDeath(getConnOnDeath(), 0);
    }

    public void onMessage(int remoteConnId, byte[] data) {
        nativeOnMessage(getNativeOnMessageCallback(), getConnHandle(), remoteConnId, data);
    }

    public void onFd(int remoteConnId, int fd, byte[] data) {
        nativeOnFd(getNativeOnFdCallback(), getConnHandle(), remoteConnId, fd, data);
    }

    /**
     * Native code is told first, then the local binder links are dropped.
     */
    public void removeConnection(int remoteConnId) {
        nativeRemoveConnection(getNativeRemoveConnectionCallback(), getConnHandle(), remoteConnId);
        clear();
    }

    native public static void nativeOnMessage(
            long callback, long connHandle, int remoteConnId, byte[] data);

    native public static void nativeOnFd(
            long callback, long connHandle, int remoteConnId, int fd, byte[] data);

    native public static void nativeRemoveConnection(
            long callback, long connHandle, int remoteConnId);

    /**
     * NoSuchElementException means the recipient was not linked, for example after the peer died.
     * Without connForSend nothing was linked.
     */
    private void clear() {
        try {
            if (getConnForSend() != null) {
                getConnForSend().asBinder().unlinkToDeath(getConnOnDeath(), 0);
            }
        } catch (NoSuchElementException e) {
        }
        setConnOnDeath(null);
        setConnOnRecv(null);
    }

    public IConnection getConnForSend() {
        return connForSend;
    }

    public void setConnForSend(IConnection connForSend) {
        this.connForSend = connForSend;
    }

    public IConnection getConnOnRecv() {
        return connOnRecv;
    }

    public void setConnOnRecv(IConnection connOnRecv) {
        this.connOnRecv = connOnRecv;
    }

    public IConnDeathRecipient getConnOnDeath() {
        return connOnDeath;
    }

    public void setConnOnDeath(IConnDeathRecipient connOnDeath) {
        this.connOnDeath = connOnDeath;
    }

    public int getConnId() {
        return connId;
    }

    public void setConnId(int connId) {
        this.connId = connId;
    }

    public int getRemoteConnId() {
        return remoteConnId;
    }

    public void setRemoteConnId(int remoteConnId) {
        this.remoteConnId = remoteConnId;
    }

    public long getConnHandle() {
        return connHandle;
    }

    public void setConnHandle(long connHandle) {
        this.connHandle = connHandle;
    }

    public long getNativeOnMessageCallback() {
        return nativeOnMessageCallback;
    }

    public void setNativeOnMessageCallback(long callback) {
        this.nativeOnMessageCallback = callback;
    }

    public long getNativeOnFdCallback() {
        return nativeOnFdCallback;
    }

    public void setNativeOnFdCallback(long callback) {
        this.nativeOnFdCallback = callback;
    }

    public long getNativeRemoveConnectionCallback() {
        return nativeRemoveConnectionCallback;
    }

    public void setNativeRemoveConnectionCallback(long callback) {
        this.nativeRemoveConnectionCallback = callback;
    }

}
