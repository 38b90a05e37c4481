/*
 * Runs the listening side of a binder link between processes: a remote peer binds to this service
 * and asks for a native acceptor by name, and each accepted request becomes a Connection.
 * startListen and stopListen share a static reference count; the first start launches the service,
 * the last stop stops it, and the first start's flag decides whether onCreate goes foreground.
 * onBind hands out one stub per service instance, whose connectOrAccept looks up the native
 * acceptor handle, builds and links a Connection, registers it with native code, tells the peer
 * its local id and receive interface, then finishes the native setup.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class Acceptor extends Service {
    private final static String TAG = "Acceptor";
    private final static String NOTIFICATION_CHANNEL_ID = "com.beltetec.framework.net.binder.Acceptor";
    private final static String NOTIFICATION_CHANNEL_NAME = "Acceptor";

    private final static int NOTIFICATION_ID = 2014;

    /**
     * Net count of startListen over stopListen calls across the process; connectOrAccept refuses
     * all requests while it is zero or below.
     */
    private static AtomicInteger counter = new AtomicInteger(0);
    /**
     * Set by the startListen call that starts the service and read later in onCreate, so that
     * call decides how the service starts.
     */
    private static boolean is_foreground_service = true;

    /**
     * Bit 0 of the startListen flag: flag 0 gives a foreground service, flag 1 an ordinary one.
     */
    private final static int FOREGROUND_SERVICE_MASK = 0x01;

    private Binder mBinder = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Built once per service instance, so every bind gets the same stub.
        if (mBinder == null) {
            mBinder = new IConnectorOrAcceptor.Stub() {
                public boolean connectOrAccept(byte[] connectorOrAcceptorName, int remoteConnId,
                                               IConnection connOnSend,
                                               IConnectorOrAcceptor onConnected) throws RemoteException {
                    Log.d(TAG, "accept");
                    if (counter.get() <= 0) {
                        Log.i(TAG, "Can not find listening server ");
                        return false;
                    }
                    // The name is passed to native code as raw bytes; a zero handle is taken to
                    // mean no acceptor is registered under it.
                    long handle =
                            nativeGetAcceptorHandle
                            (connectorOrAcceptorName);
                    if (0 == handle) {
                        return false;
                    } else {
                        // The Connection holds the peer's send interface and remote id, plus the
                        // receive and death objects that point back at it.
                        Connection conn = new Connection();
                        conn.setConnId(nativeGetNewConnId(handle));
                        conn.setRemoteConnId(remoteConnId);
                        conn.setConnForSend(connOnSend);
                        conn.setConnOnRecv(new IConnOnRecv(conn));
                        conn.setConnOnDeath(new IConnDeathRecipient(conn));
                        // before call nativePreNewConnection!!
                        conn.linkToDeath();

                        // Native code gets the connection before the peer learns its id, so the
                        // acceptor knows the id before traffic on it can come in; the post call
                        // follows the peer's reply.
                        nativePreNewConnection(handle, conn.getConnId(), conn);
                        onConnected.connectOrAccept(null, conn.getConnId(), conn.getConnOnRecv(), null);
                        nativePostNewConnection(handle, conn.getConnId());
                    }
                    return true;
                }

                ;
            };
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // An ordinary start via startService needs no notification, so onCreate ends here.
        if (!is_foreground_service) {
            Log.d(TAG, "Normal Service");
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = builder.build();
        // Below UPSIDE_DOWN_CAKE the two-argument form is used; from it on, the connected-device
        // service type is passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the system kills the service it is not recreated until started
        // again.
        return START_NOT_STICKY;
    }

    public static void startListen(Context context) {
        startListen(context, 0);
    }

    public static void startListen(Context context, int flag) {
        Log.d(TAG, "start listen....");
        // Only the call that raises the count from 0 starts the service and sets the mode; later
        // flags are ignored until the count returns to 0.
        if (counter.getAndIncrement() == 0) {
            is_foreground_service = ((flag & FOREGROUND_SERVICE_MASK) == 0);
            if (is_foreground_service) {
                context.startForegroundService(new Intent(context, Util.getAcceptorClass()));
            } else {
                context.startService(new Intent(context, Util.getAcceptorClass()));
            }
        }
    }

    public static void stopListen(Context context) {
        Log.d(TAG, "stop listen....");
        // The service stops only when the count drops back to exactly 0, e.g. after two starts and
        // two stops.
        if (counter.decrementAndGet() == 0) {
            context.stopService(new Intent(context, Util.getAcceptorClass()));
        }
    }

    native public static long nativeGetAcceptorHandle(byte[] serverName);

    native public static int nativeGetNewConnId(long acceptorHandle);

    native public static void nativePreNewConnection(long acceptorHandle,
                                                     int connId, Object conn);

    native public static void nativePostNewConnection(long acceptorHandle, int connId);
}
