/*
 * Defines a binder interface with one two-way call, connectOrAccept. The call passes a server
 * name, the caller's connection id and two binder objects: an IConnection to send on and an
 * IConnectorOrAcceptor to call back. Unlike the IConnection calls this one blocks: the Proxy waits
 * for a reply parcel holding an exception marker and a boolean, and the Stub's onTransact writes
 * the two in that order. asInterface returns the local object within the same process and a Proxy
 * otherwise. A once-only default implementation takes over any call whose transaction the remote
 * side reports as unhandled.
 */
package ai.nreal.framework.net.binder;

public interface IConnectorOrAcceptor extends android.os.IInterface {
        boolean connectOrAccept(byte[] server_name, int remote_conn_id, IConnection send, IConnectorOrAcceptor ca) throws android.os.RemoteException;

        abstract class Stub extends android.os.Binder implements IConnectorOrAcceptor {
                private static final String DESCRIPTOR = "ai.nreal.framework.net.binder.IConnectorOrAcceptor";
                public Stub() {
                        this.attachInterface(this, DESCRIPTOR);
                }
                public static IConnectorOrAcceptor asInterface(android.os.IBinder obj) {
                        if (obj == null) {
                                return null;
                        }

                        android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                        if ((iin != null) && (iin instanceof IConnectorOrAcceptor)) {
                                return (IConnectorOrAcceptor) iin;
                        } else {
                                return new Proxy(obj);
                        }
                }

                @Override
                public android.os.IBinder asBinder() {
                        return this;
                }

                /**
                 * This is the only call code, so it must match on both sides.
                 */
                static final int TRANSACTION_connectOrAccept = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

                @Override
                public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
                        String descriptor = DESCRIPTOR;
                        switch (code) {
                                case INTERFACE_TRANSACTION: {
                                        reply.writeString(descriptor);
                                        return true;
                                }
                                case TRANSACTION_connectOrAccept: {
                                        data.enforceInterface(descriptor);
                                        // Arguments are read in the order the Proxy writes them:
                                        // name bytes, id, then two strong binders. asInterface
                                        // turns a null binder into null and a binder from another
                                        // process into a Proxy.
                                        byte[] _arg0 = data.createByteArray();
                                        int _arg1 = data.readInt();
                                        IConnection _arg2 = IConnection.Stub.asInterface(data.readStrongBinder());
                                        IConnectorOrAcceptor _arg3 = IConnectorOrAcceptor.Stub.asInterface(data.readStrongBinder());
                                        boolean _result = this.connectOrAccept(_arg0, _arg1, _arg2, _arg3);
                                        // The marker must come before the result, because the
                                        // Proxy calls readException before readInt.
                                        reply.writeNoException();

                                        // The boolean goes as 1 or 0, and the Proxy reads any
                                        // nonzero value as true.
                                        reply.writeInt(_result ? 1 : 0);
                                        return true;
                                }
                        }
                        return super.onTransact(code, data, reply, flags);
                }

                private static class Proxy implements IConnectorOrAcceptor {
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
                         * Shared by all Proxy instances and set only through setDefaultImpl.
                         */
                        public static IConnectorOrAcceptor sDefaultImpl;

                        @Override
                        public boolean connectOrAccept(byte[] server_name, int remote_conn_id, IConnection send, IConnectorOrAcceptor ca) throws android.os.RemoteException {
                                android.os.Parcel _data = android.os.Parcel.obtain();
                                android.os.Parcel _reply = android.os.Parcel.obtain();
                                boolean _result;
                                try {
                                        _data.writeInterfaceToken(DESCRIPTOR);
                                        _data.writeByteArray(server_name);
                                        _data.writeInt(remote_conn_id);
                                        // A null send or ca is written as a null binder, which the
                                        // receiving side's asInterface turns back into null.
                                        _data.writeStrongBinder((((send != null)) ? (send.asBinder()) : (null)));
                                        _data.writeStrongBinder((((ca != null)) ? (ca.asBinder()) : (null)));
                                        // Flags of 0 make a blocking call that fills _reply. If
                                        // transact returns false and a default is set, that
                                        // default's result is returned in place of the remote one.
                                        boolean _status = mRemote.transact(Stub.TRANSACTION_connectOrAccept, _data, _reply, 0);
                                        if (!_status && (getDefaultImpl() != null)) {
                                                return getDefaultImpl().connectOrAccept(server_name, remote_conn_id, send, ca);
                                        }
                                        // readException rethrows an exception that the remote side
                                        // recorded. Only when none was recorded does the boolean
                                        // follow.
                                        _reply.readException();
                                        _result = (0 != _reply.readInt());
                                } finally {
                                        // Both parcels are recycled on every path, including the
                                        // early return through the default.
                                        _reply.recycle();
                                        _data.recycle();
                                }
                                return _result;
                        }
                }

                /**
                 * Same rule as for IConnection: a second default throws, and null is refused with
                 * false.
                 */
                public static boolean setDefaultImpl(IConnectorOrAcceptor impl) {
                        if ((Proxy.sDefaultImpl != null)) {
                                throw new IllegalStateException("setDefaultImpl() called twice");
                        }
                        if ((impl != null)) {
                                Proxy.sDefaultImpl = impl;
                                return true;
                        }
                        return false;
                }

                public static IConnectorOrAcceptor getDefaultImpl() {
                        return Proxy.sDefaultImpl;
                }

        }

        /**
         * Refuses every request by returning false, and has no binder, so asBinder returns null.
         */
        class Default implements IConnectorOrAcceptor {
                @Override
                public boolean connectOrAccept(byte[] server_name, int remote_conn_id, IConnection send, IConnectorOrAcceptor ca) throws android.os.RemoteException{ return false;}

                @Override
                public android.os.IBinder asBinder() {
                        return null;
                }
        }
}
