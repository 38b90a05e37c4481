/*
 * Connects the client side: it binds to the acceptor service of a given package through a
 * ServiceConnection that holds the requested name and native connector handle. It also keeps the
 * native callback pointers for new and failed connections. On Q and later, binding callbacks run
 * on a private single-thread executor, which disconnect shuts down.
 */
package com.beltetec.framework.net.binder;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Connector
{
    private final static String TAG = "Connector";
    private IConnector connector = null;
    Connection conn = null;

    long nativeNewConnectionCallback;
    long nativeConnectFailedCallback;

    private ExecutorService executor;
 
    /**
     * Nothing happens unless connect has run; the connector object is kept, so a later connect
     * reuses it, while the executor is cleared so that a new one is made.
     */
    public void disconnect(Context context)
    {
        if (connector != null) {
            Log.d(TAG, "disconnect");
            context.unbindService(connector);
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
    }

    public boolean connect(Context context, String packageName, byte[] name, long connectorHandle) {
        Log.d(TAG, "connect");
        Intent i = new Intent();
        // The target component is the given package plus the canonical name of the class
        // Util.getAcceptorClass returns.
        i.setClassName(packageName, Util.getAcceptorClass().getCanonicalName());
        return connect(context, i, name, connectorHandle);
    }
    public boolean connect(Context context, Intent intent, byte[] name, long connectorHandle) {
        // Created only once, so the name and handle from the first connect stay in use on later
        // calls.
        if (connector == null) {
            connector = new ConnectorServiceConnection(this, name, connectorHandle);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
 
            Log.d(TAG, "Executor Connect");
            return context.bindService(intent, Context.BIND_AUTO_CREATE, executor, connector);
        } else {
            return context.bindService(intent, connector, Context.BIND_AUTO_CREATE);
        }
    }

    public void setNativeNewConnectionCallback(long callback) {
        nativeNewConnectionCallback = callback;
    }

    public void setNativeConnectFailedCallback(long callback) {
        nativeConnectFailedCallback = callback;
    }

    native public static void nativeNewConnection(long callback,
                                                  long connectorHandle,
                                                  Object conn);
    native public static void nativeConnectFailed(long callback,
                                                  long connectorHandle);
}
