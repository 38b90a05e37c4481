/*
 * Holds both ends of one binder connection: the peer's IConnection for sending, plus a local
 * receiver and a death recipient. Outgoing calls address the peer by remoteConnId. Incoming events
 * go to native code with the stored callback handle and connection handle. close and
 * removeConnection unlink the death recipient and drop the receiver and recipient, while
 * connForSend stays set.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

import android.os.RemoteException;

public class Connection {
	private static final String TAG = "Connection";
	private IConnection connForSend;
	private IConnection connOnRecv;
	private IConnDeathRecipient connOnDeath;
	private int connId;
	private int remoteConnId;
	private long connHandle;
	private long nativeOnMessageCallback;
	private long nativeOnFdCallback;
	private long nativeRemoveConnectionCallback;

	/**
	 * Returns true once the one-way call is handed to binder, which does not show that the peer
	 * handled it. Returns false when there is no send side or a RemoteException is thrown.
	 */
	public boolean sendMessage(byte[] message) {
		boolean result = false;
		if (null != getConnForSend()) {
			try {
				getConnForSend().sendRecvMessage(getRemoteConnId(), message);
				result = true;
			}
			catch (RemoteException e) {
			}
		}
		return result;
	}

	/**
	 * A negative fd sends a null descriptor along with the message bytes. The result follows the
	 * same rules as sendMessage.
	 */
	public boolean sendFd(int fd, byte[] message) {
		boolean result = false;
		if (null != getConnForSend()) {
			try {
				if (fd >= 0) {
					// adoptFd followed by detachFd lends the fd for the send without closing it,
					// so the caller keeps ownership of fd, also when the send fails.
					android.os.ParcelFileDescriptor pfd = android.os.ParcelFileDescriptor.adoptFd(fd);
					try {
						getConnForSend().sendRecvFd(getRemoteConnId(), pfd, message);
					}
					finally {
						pfd.detachFd();
					}
				}
				else {
					getConnForSend().sendRecvFd(getRemoteConnId(), null, message);
				}

				result = true;
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The peer is told first, and local cleanup runs even when telling it fails.
	 */
	public void close() {
		if (null != getConnForSend()) {
			try {
				getConnForSend().sendRecvClose(getRemoteConnId());
			}
			catch (RemoteException e) {

			}
		}
		clear();
	}

	public void linkToDeath() throws RemoteException {
		// Needs connForSend and connOnDeath to be set first, as Acceptor does before it calls
		// this.
		getConnForSend().asBinder().linkToDeath(getConnOnDeath(), 0);
	}

	public void onMessage(int client_conn_id, byte[] message) {
		// Passes the handles set through the setters. Until they are set, both are 0.
		nativeOnMessage(getNativeOnMessageCallback(), getConnHandle(), client_conn_id, message);
	}

	public void onFd(int client_conn_id, int fd, byte[] key) {
		nativeOnFd(getNativeOnFdCallback(), getConnHandle(), client_conn_id, fd, key);
	}

	public void removeConnection(int conn_id) {
		// The native callback runs before the death link is removed.
		nativeRemoveConnection(getNativeRemoveConnectionCallback(), getConnHandle(), conn_id);
		clear();
	}

	private void clear() {
		try {
			// NoSuchElementException means the recipient was not linked, for example after an
			// earlier clear. Without a send side nothing was linked.
			if (null != getConnForSend()) {
				getConnForSend().asBinder().unlinkToDeath(getConnOnDeath(), 0);
			}
		}
		catch(java.util.NoSuchElementException e) {

		}
		// Afterwards getConnOnRecv and getConnOnDeath return null, so a later clear skips the
		// unlink through the caught exception.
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

	public void setNativeOnMessageCallback(long nativeOnMessageCallback) {
		this.nativeOnMessageCallback = nativeOnMessageCallback;
	}

	public long getNativeOnFdCallback() {
		return nativeOnFdCallback;
	}

	public void setNativeOnFdCallback(long nativeOnFdCallback) {
		this.nativeOnFdCallback = nativeOnFdCallback;
	}

	public long getNativeRemoveConnectionCallback() {
		return nativeRemoveConnectionCallback;
	}

	public void setNativeRemoveConnectionCallback(long nativeRemoveConnectionCallback) {
		this.nativeRemoveConnectionCallback = nativeRemoveConnectionCallback;
	}

	public static native void nativeOnMessage(long callbackHandle,
			long connHandle, int connId, byte[] message);

	public static native void nativeOnFd(long callbackHandle,
			long connHandle, int connId, int fd, byte[] key);

	public static native void nativeRemoveConnection(
			long callbackHandle,
			long connHandle, int connId);
}
