/*
 * Defines a two-way Binder call that passes a name as bytes, a sequence number, an IConnection and
 * another IConnectorOrAcceptor, and returns a boolean. The Stub reads the arguments on the
 * receiving side and writes the result into the reply. The Proxy writes them in the same order,
 * blocks until the reply arrives and reads the result, so the field order must match on both
 * sides. Both interface arguments travel as strong binders, and asInterface turns each back into a
 * local object or a proxy on arrival.
 */
package ai.nreal.framework.net.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectorOrAcceptor extends IInterface {
	boolean connectOrAccept(final byte[] serverName, final int seq, final IConnection client, final IConnectorOrAcceptor server) throws RemoteException;

	abstract class Stub extends Binder implements IConnectorOrAcceptor {
		private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnectorOrAcceptor";
		static final int TRANSACTION_connectOrAccept = (IBinder.FIRST_CALL_TRANSACTION+0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IConnectorOrAcceptor asInterface(final IBinder obj) {
			if ((obj==null)) {
				return null;
			}
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof IConnectorOrAcceptor))) {
				return ((IConnectorOrAcceptor) iin);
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
				case INTERFACE_TRANSACTION: {
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_connectOrAccept: {
					data.enforceInterface(descriptor);
					final byte[] _arg0;
					// The read order is bytes, int, binder, binder, mirroring the Proxy's writes.
					_arg0 = data.createByteArray();
					final int _arg1;
					_arg1 = data.readInt();
					final IConnection _arg2;
					// A null binder becomes null here, because asInterface returns null for it.
					_arg2 = IConnection.Stub.asInterface(data.readStrongBinder());
					final IConnectorOrAcceptor _arg3;
					_arg3 = IConnectorOrAcceptor.Stub.asInterface(data.readStrongBinder());
					final boolean _result = this.connectOrAccept(_arg0, _arg1, _arg2, _arg3);
					// writeNoException must come before the result, because the Proxy calls
					// readException before readInt.
					reply.writeNoException();
					// The boolean travels as 1 or 0; the Proxy treats any non-zero value as true.
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				default: {
					return super.onTransact(code, data, reply, flags);
				}
			}
		}

		private static class Proxy implements IConnectorOrAcceptor {
			public static IConnectorOrAcceptor sDefaultImpl;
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
			public boolean connectOrAccept(final byte[] serverName, final int seq, final IConnection client, final IConnectorOrAcceptor server) throws RemoteException {
				boolean _result = false;
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(serverName);
					_data.writeInt(seq);
					IBinder _arg2;
					// A null interface argument is sent as a null binder, which the Stub turns
					// back into null.
					_arg2 = ((client!=null) ? client.asBinder() : null);
					_data.writeStrongBinder(_arg2);
					IBinder _arg3;
					_arg3 = ((server!=null) ? server.asBinder() : null);
					_data.writeStrongBinder(_arg3);
					// Flags 0 make this a blocking call that fills _reply. If transact returns
					// false and a default implementation is set, that default's answer is returned
					// instead.
					final boolean _status = this.mRemote.transact(Stub.TRANSACTION_connectOrAccept, _data, _reply, 0);
					if (!_status&&(Stub.getDefaultImpl()!=null)) {
						return Stub.getDefaultImpl().connectOrAccept(serverName, seq, client, server);
					}
					// readException rethrows any exception written by the remote side, so the int
					// is read only on success.
					_reply.readException();
					_result = (0!=_reply.readInt());
				} finally {
					// Both parcels are recycled on every path, including the early return through
					// the default implementation.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Throws once a default is set; a null argument returns false and sets nothing.
		 */
		public static boolean setDefaultImpl(final IConnectorOrAcceptor impl) {
			if ((Proxy.sDefaultImpl!=null)) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if ((impl!=null)) {
				Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IConnectorOrAcceptor getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}
	}

	class Default implements IConnectorOrAcceptor {
		@Override
		public boolean connectOrAccept(final byte[] serverName, final int seq, final IConnection client, final IConnectorOrAcceptor server) throws RemoteException {
			// Answers false for every request and has no binder.
			return false;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
