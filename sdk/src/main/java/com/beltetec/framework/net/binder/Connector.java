/*
 * Binds to an acceptor service in another package and runs a handshake over the binder it returns,
 * reporting the outcome to native code. On bind it builds a Connection with local id 0 and passes
 * the remote side its receive stub plus a reply stub. The remote side answers through the reply
 * stub with its own id and send channel, which produces a new-connection callback. A false or
 * failed handshake, or a dead binding, produces a connect-failed callback. Both callback values
 * must be set through the setters before connect, since the service callbacks read them when they
 * fire.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Connector {
    private static final String TAG = "Connector";
    /**
     * Created on the first connect and kept afterwards; disconnect unbinds it but leaves it set,
     * so a later connect binds this same ServiceConnection again.
     */
    private IConnector connector = null;
    /**
     * Replaced on every onServiceConnected; the reply stub reads this field when it runs, so it
     * fills in whichever Connection is current at that moment.
     */
    Connection conn = null;
    public native static void nativeConnectFailed(long handler, long connector);
    public native static void nativeNewConnection(long handler, long connector, Object conn);

    private ExecutorService executor;

    /**
     * Passed as the first argument of the matching native call; each stays 0 until its setter
     * runs.
     */
    long nativeNewConnectionCallback;
    long nativeConnectFailedCallback;

    /**
     * Does nothing when connect was never called, because connector is still null.
     */
    public void disconnect(Context context) {
        if (connector != null) {
            Log.d(TAG, "disconnect");
            context.unbindService(connector);
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
    }

    public boolean connect(Context context, String packageName, byte[] serverName, final long connectorHandle) {
        Log.d(TAG, "connect");
        Intent intent = new Intent();
        // Targets the acceptor class, by its canonical name, inside the given package.
        intent.setClassName(packageName, Util.getAcceptorClass().getCanonicalName());
        return connect(context, intent, serverName, connectorHandle);
    }

    public boolean connect(Context context, Intent intent, byte[] serverName, final long connectorHandle) {
        if (connector == null) {

            connector = new IConnector(serverName, connectorHandle) {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected");

                    IConnectorOrAcceptor ca = IConnectorOrAcceptor.Stub.asInterface(service);
                    boolean succ = false;

                    conn = new Connection();
                    // The local side always uses id 0; the remote side's id is learned later, in
                    // the reply.
                    conn.setConnId(0);
                    conn.setConnOnRecv(new IConnOnRecv(conn));
                    conn.setConnOnDeath(new IConnDeathRecipient(conn));
                    try {
                        // Hands the remote acceptor the server name, the local id, the receive
                        // stub and a reply stub, and waits for its boolean answer.
                        succ = ca.connectOrAccept(serverName,
                                conn.getConnId(),
                                conn.getConnOnRecv(),
                                new IConnectorOrAcceptor.Stub() {
                                    @Override
                                    public boolean connectOrAccept(byte[] serverName, int remoteConnId, IConnection ic, IConnectorOrAcceptor ca) throws RemoteException {
                                        Log.d(TAG, "recv connection");
                                        // The remote id and send channel are stored before
                                        // linkToDeath and before native code is told, so the
                                        // Connection is complete when native code gets it.
                                        conn.setRemoteConnId(remoteConnId);
                                        conn.setConnForSend(ic);
                                        conn.linkToDeath();
                                        nativeNewConnection(nativeNewConnectionCallback, connectorHandle, conn);
                                        return true;
                                    }
                                });
                    } catch (RemoteException e) {
                    }

                    // succ stays false both when the remote side returns false and when the call
                    // throws RemoteException, so both cases report failure.
                    if (!succ) {
                        nativeConnectFailed(nativeConnectFailedCallback, connectorHandle);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected");
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    Log.d(TAG, "onBindingDied");
                    // A dead binding is reported as a connect failure; a plain disconnect or a
                    // null binding is only logged.
                    nativeConnectFailed(nativeConnectFailedCallback, connectorHandle);
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    Log.d(TAG, "onNullBinding");
                }
            };
        }

        boolean result = false;
        // From Q on, callbacks run on one single-thread executor, created lazily and kept until
        // disconnect. Before Q they arrive on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            Log.d(TAG, "Executor Connect");
            // A true result only means the bind was requested; the handshake outcome arrives later
            // through the callbacks.
            result = context.bindService(intent, Context.BIND_AUTO_CREATE, executor, connector);
        } else {
            result = context.bindService(intent, connector, Context.BIND_AUTO_CREATE);
        }
        return result;
    }


    /**
     * Must be called before connect.
     */
    public void setNativeNewConnectionCallback(long nativeNewConnectionCallback) {
        this.nativeNewConnectionCallback = nativeNewConnectionCallback;
    }


    public void setNativeConnectFailedCallback(long nativeConnectFailedCallback) {
        this.nativeConnectFailedCallback = nativeConnectFailedCallback;
    }


}
