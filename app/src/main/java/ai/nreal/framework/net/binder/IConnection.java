/*
 * Defines a one-way Binder interface that carries messages, file descriptors and close notices,
 * each tagged with a sequence number. On the receiving side a Stub unpacks incoming transactions;
 * on the sending side a Proxy packs calls into them. Stub.asInterface chooses between a local
 * object and a Proxy. Each Proxy method writes the descriptor token and then its arguments in
 * exactly the order onTransact reads them, so both sides must change together. All three calls are
 * sent with FLAG_ONEWAY, so callers get no result. If a default implementation has been set, it
 * receives any call whose transact returns false.
 */
package ai.nreal.framework.net.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IConnection extends IInterface {
	void sendRecvMessage(int seq, byte[] body) throws RemoteException;

	void sendRecvFd(int seq, ParcelFileDescriptor pfd, byte[] otherInfo) throws RemoteException;

	void sendRecvClose(int seq) throws RemoteException;

	abstract class Stub extends Binder implements IConnection {
		/**
		 * Interface token that every Proxy parcel writes first and that enforceInterface checks;
		 * asInterface also uses it to find an object in the same process.
		 */
		private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnection";
		/**
		 * Transaction codes are offsets 0, 1 and 2 from FIRST_CALL_TRANSACTION; renumbering them
		 * on one side only would route a call to the wrong method.
		 */
		static final int TRANSACTION_sendRecvMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_sendRecvFd = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_sendRecvClose = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. If the binder lives in this process and implements
		 * IConnection, it returns that object, so calls skip marshalling. Otherwise it returns a
		 * Proxy that marshals through transact.
		 */
		public static IConnection asInterface(final IBinder obj) {
			if ((obj==null)) {
				return null;
			}
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof IConnection))) {
				return ((IConnection) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
			String descriptor = DESCRIPTOR;
			switch (code) {
				// Answers the standard descriptor query by writing the token into the reply.
				case INTERFACE_TRANSACTION: {
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_sendRecvMessage: {
					// Rejects a parcel whose leading token is not DESCRIPTOR before any argument
					// is read.
					data.enforceInterface(descriptor);
					final int _arg0;
					_arg0 = data.readInt();
					final byte[] _arg1;
					_arg1 = data.createByteArray();
					// Nothing is written to reply because the Proxy sends one-way calls with a
					// null reply parcel.
					this.sendRecvMessage(_arg0, _arg1);
					return true;
				}
				case TRANSACTION_sendRecvFd: {
					data.enforceInterface(descriptor);
					final int _arg0;
					_arg0 = data.readInt();
					final ParcelFileDescriptor _arg1;
					// An int marker says whether a descriptor follows: 0 means null, and any other
					// value means writeToParcel output follows, matching the Proxy's 1/0 marker.
					if ((0!=data.readInt())) {
						_arg1 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					final byte[] _arg2;
					_arg2 = data.createByteArray();
					this.sendRecvFd(_arg0, _arg1, _arg2);
					return true;
				}
				case TRANSACTION_sendRecvClose: {
					data.enforceInterface(descriptor);
					final int _arg0;
					_arg0 = data.readInt();
					this.sendRecvClose(_arg0);
					return true;
				}
				default: {
					// Unknown codes fall through to Binder's own handling.
					return super.onTransact(code, data, reply, flags);
				}
			}
		}

		private static class Proxy implements IConnection {
			/**
			 * Shared by every proxy of this interface and set at most once, through
			 * setDefaultImpl.
			 */
			public static IConnection sDefaultImpl;
			private IBinder mRemote;

			Proxy(final IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void sendRecvMessage(final int seq, final byte[] body) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(seq);
					_data.writeByteArray(body);
					// With FLAG_ONEWAY, transact does not wait for the receiver and there is no
					// reply parcel. A false status with a default implementation set reroutes the
					// same arguments to that default.
					final boolean _status = this.mRemote.transact(Stub.TRANSACTION_sendRecvMessage, _data, null, IBinder.FLAG_ONEWAY);
					if (!_status&&(Stub.getDefaultImpl()!=null)) {
						Stub.getDefaultImpl().sendRecvMessage(seq, body);
						return;
					}
				} finally {
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					_data.recycle();
				}
			}

			@Override
			public void sendRecvFd(final int seq, final ParcelFileDescriptor pfd, final byte[] otherInfo) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(seq);
					// Writes 1 and the descriptor for a non-null pfd, or only 0 for null, as
					// onTransact expects.
					if ((pfd!=null)) {
						_data.writeInt(1);
						pfd.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					_data.writeByteArray(otherInfo);
					final boolean _status = this.mRemote.transact(Stub.TRANSACTION_sendRecvFd, _data, null, IBinder.FLAG_ONEWAY);
					if (!_status&&(Stub.getDefaultImpl()!=null)) {
						Stub.getDefaultImpl().sendRecvFd(seq, pfd, otherInfo);
						return;
					}
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void sendRecvClose(final int seq) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(seq);
					final boolean _status = this.mRemote.transact(Stub.TRANSACTION_sendRecvClose, _data, null, IBinder.FLAG_ONEWAY);
					if (!_status&&(Stub.getDefaultImpl()!=null)) {
						Stub.getDefaultImpl().sendRecvClose(seq);
						return;
					}
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Throws if a default is already set. A null argument is ignored and returns false, so a
		 * later call can still set a default.
		 */
		public static boolean setDefaultImpl(final IConnection impl) {
			if ((Proxy.sDefaultImpl!=null)) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if ((impl!=null)) {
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
	 * No-op implementation whose asBinder returns null; it can be passed to setDefaultImpl.
	 */
	class Default implements IConnection {
		@Override
		public void sendRecvMessage(final int seq, final byte[] body) throws RemoteException {
		}

		@Override
		public void sendRecvFd(final int seq, final ParcelFileDescriptor pfd, final byte[] otherInfo) throws RemoteException {
		}

		@Override
		public void sendRecvClose(final int seq) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
