/*
 * Defines a binder interface of three one-way calls, each tagged with a connection id, that carry
 * a message, a file descriptor with a key, or a close notice. A Stub subclass receives calls:
 * onTransact checks the interface token, reads the arguments in the order the Proxy wrote them and
 * calls the matching method. asInterface gives callers the local object when the binder lives in
 * this process and a Proxy otherwise. The Proxy parcels the arguments and sends them with
 * FLAG_ONEWAY, so the caller never waits for a reply. A process-wide default implementation can
 * take a call that the remote side reports as unhandled.
 */
package ai.nreal.framework.net.binder;

import android.os.IBinder;

public interface IConnection extends android.os.IInterface {
	void sendRecvMessage(int conn_id, byte[] message) throws android.os.RemoteException;

	void sendRecvFd(int conn_id, android.os.ParcelFileDescriptor pfd, byte[] key)
			throws android.os.RemoteException;

	void sendRecvClose(int conn_id) throws android.os.RemoteException;

	abstract class Stub extends android.os.Binder implements IConnection {
		private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnection";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. queryLocalInterface finds an object only when a Stub in this
		 * process attached itself under DESCRIPTOR; calls to that object then skip parceling.
		 */
		public static IConnection asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IConnection)) {
				return (IConnection) iin;
			}
			else {
				return new Proxy(obj);
			}
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and both sides must use
		 * the same numbering, so inserting or reordering codes breaks older peers.
		 */
		static final int TRANSACTION_sendRecvMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_sendRecvFd = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_sendRecvClose = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			String descriptor = DESCRIPTOR;
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_sendRecvMessage: {
					// enforceInterface rejects a parcel whose leading token is not DESCRIPTOR.
					// Nothing is written to reply because every call here is one-way.
					data.enforceInterface(descriptor);
					int _arg0;
					_arg0 = data.readInt();
					byte[] _arg1;
					_arg1 = data.createByteArray();
					this.sendRecvMessage(_arg0, _arg1);
					return true;
				}
				case TRANSACTION_sendRecvFd: {
					data.enforceInterface(descriptor);
					int _arg0;
					_arg0 = data.readInt();
					android.os.ParcelFileDescriptor _arg1;
					// An int of 0 means the sender passed a null descriptor; any other value means
					// a ParcelFileDescriptor follows. This mirrors the 1 or 0 that the Proxy
					// writes.
					if ((0 != data.readInt())) {
						_arg1 = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					byte[] _arg2;
					_arg2 = data.createByteArray();
					this.sendRecvFd(_arg0, _arg1, _arg2);
					return true;
				}
				case TRANSACTION_sendRecvClose: {
					data.enforceInterface(descriptor);
					int _arg0;
					_arg0 = data.readInt();
					this.sendRecvClose(_arg0);
					return true;
				}
			}
			// Codes not handled above go to Binder.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IConnection {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * All Proxy instances share this field, and only setDefaultImpl sets it.
			 */
			public static IConnection sDefaultImpl;

			@Override
			public void sendRecvMessage(int conn_id, byte[] message) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(conn_id);
					_data.writeByteArray(message);
					// With FLAG_ONEWAY and a null reply, transact returns once the data is queued,
					// so no remote exception comes back here. If transact returns false and a
					// default is registered, the call is replayed on it.
					boolean _status = mRemote.transact(Stub.TRANSACTION_sendRecvMessage, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && (getDefaultImpl() != null)) {
						getDefaultImpl().sendRecvMessage(conn_id, message);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void sendRecvFd(int conn_id, android.os.ParcelFileDescriptor pfd, byte[] key)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(conn_id);
					if ((pfd != null)) {
						_data.writeInt(1);
						// A 1 marks a present descriptor, which is written right after it.
						pfd.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					_data.writeByteArray(key);
					boolean _status = mRemote.transact(Stub.TRANSACTION_sendRecvFd, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && (getDefaultImpl() != null)) {
						getDefaultImpl().sendRecvFd(conn_id, pfd, key);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void sendRecvClose(int conn_id) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(conn_id);
					boolean _status = mRemote.transact(Stub.TRANSACTION_sendRecvClose, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && (getDefaultImpl() != null)) {
						getDefaultImpl().sendRecvClose(conn_id);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

		}

		/**
		 * One default at most: a call made when one is already stored throws
		 * IllegalStateException, and a null argument stores nothing and returns false.
		 */
		public static boolean setDefaultImpl(IConnection impl) {
			if ((Proxy.sDefaultImpl != null)) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if ((impl != null)) {
				Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IConnection getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}

	}

	/**
	 * Each method ignores its arguments, and asBinder returns null, so there is no binder to send.
	 */
	class Default implements IConnection {
		@Override
		public void sendRecvMessage(int conn_id, byte[] message) throws android.os.RemoteException {
		}

		@Override
		public void sendRecvFd(int conn_id, android.os.ParcelFileDescriptor pfd, byte[] key)
				throws android.os.RemoteException {
		}

		@Override
		public void sendRecvClose(int conn_id) throws android.os.RemoteException {
		}

		@Override
		public android.os.IBinder asBinder() {
			return null;
		}
	}
}
