/*
 * Runs the accepting side of binder connections as an Android service. The static startListen and
 * stopListen keep a count of listeners. The first start launches the service as a foreground or a
 * plain service, and the count falling back to zero stops it. Clients bind to the service and call
 * connectOrAccept on the binder it returns. Each call finds the named native listener, builds a
 * Connection around the client's send binder, registers it with native code and gives the client
 * an IConnection for its own sending.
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

public class Acceptor extends Service
{
	private static final String TAG = "Acceptor";
	private static final String NOTIFICATION_CHANNEL_NAME = "Acceptor";
	private static final String NOTIFICATION_CHANNEL_ID = "com.beltetec.framework.net.binder.Acceptor";
	private static final int NOTIFICATION_ID = 2014;
	/**
	 * Number of startListen calls not yet matched by stopListen. connectOrAccept refuses every
	 * connection while it is zero or below.
	 */
	private static AtomicInteger counter = new AtomicInteger(0);
	/**
	 * Static so that startListen can set it before the service exists. onCreate reads the value
	 * set by the startListen that started the service.
	 */
	private static boolean is_foreground_service = true;
	private static final int FOREGROUND_SERVICE_MASK = 0x1;

	@Override
	public void onCreate() {
		super.onCreate();

		if (!is_foreground_service) {
			Log.d(TAG, "Normal Service");
		}
		else {
			// A service started with startForegroundService must call startForeground soon after,
			// so onCreate does it at once, with a notification on a low-importance channel.
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

			NotificationManager notificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);

			notificationManager.createNotificationChannel(notificationChannel);

			Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);

			Notification notification = builder.build();
			// From UPSIDE_DOWN_CAKE the call names a foreground service type, here connected
			// device. Older versions use the two-argument form.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				startForeground(NOTIFICATION_ID, notification);
			}
			else {
				startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service,
		// and a new startListen is needed.
		return START_NOT_STICKY;
	}

	// called by the framework
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Built on the first bind and returned again for every later bind.
		if (mBinder == null) {
			mBinder = new IConnectorOrAcceptor.Stub() {
				@Override
				public boolean connectOrAccept(byte[] server_name, int remote_conn_id, IConnection send,
						IConnectorOrAcceptor ca) throws RemoteException {
					Log.d(TAG, "accept");
					if (counter.get() <= 0) {
						Log.i(TAG, "Can not find listening server ");
						return false;
					}

					// A handle of 0 means no native listener has this name, so the call returns
					// false and nothing is set up.
					long handle = nativeGetAcceptorHandle(server_name);
					if (0 == handle) {
						return false;
					}

					Connection connection = new Connection();
					connection.setConnId(nativeGetNewConnId(handle));
					connection.setRemoteConnId(remote_conn_id);
					connection.setConnForSend(send);
					connection.setConnOnRecv(new IConnOnRecv(connection));
					connection.setConnOnDeath(new IConnDeathRecipient(connection));
					// Throws RemoteException if the client's send binder has already died. The
					// exception leaves connectOrAccept before native code is told of the
					// connection.
					connection.linkToDeath();

					// Native code gets the connection before the client receives the receive
					// binder, and the post call waits until ca.connectOrAccept has returned.
					nativePreNewConnection(handle, connection.getConnId(), connection);
					// No name goes back to the client. It gets this side's id as its remote id and
					// this connection's receiver as its send binder.
					ca.connectOrAccept(null, connection.getConnId(), connection.getConnOnRecv(), null);
					nativePostNewConnection(handle, connection.getConnId());
					return true;
				}
			};
		}
		return mBinder;
	}

	// starts this service as a foreground service
	public static void startListen(Context context) {
		startListen(context, 0);
	}

	// will start this service
	public static void startListen(Context context, int flags) {
		Log.d(TAG, "start listen....");
		// Bit 0 set in flags selects a normal service. Bit 0 clear, as with the default flags of
		// 0, selects a foreground service.
		// Only the first outstanding startListen starts the service and chooses its kind. Later
		// calls only count.
		if (0 == counter.getAndIncrement()) {
			is_foreground_service = 0 == (flags & FOREGROUND_SERVICE_MASK);
			if(is_foreground_service){
				context.startForegroundService(new Intent(context, Util.getAcceptorClass()));
			}else{
				context.startService(new Intent(context, Util.getAcceptorClass()));
			}
		}
	}

	// will stop this service
	public static void stopListen(Context context) {
		Log.d(TAG, "stop listen....");
		// Each stopListen must pair with an earlier startListen. Two starts and two stops take the
		// count 2, 1, 0, and the service stops on the second stop.
		if (0 == counter.decrementAndGet()) {
			context.stopService(new Intent(context, Util.getAcceptorClass()));
		}
	}

	public static native long nativeGetAcceptorHandle(byte[] server_name);

	public static native int nativeGetNewConnId(long acceptor_handle);

	public static native void nativePreNewConnection(long acceptor_handle,
			int conn_id, Object connection /* Connection */);

	public static native void nativePostNewConnection(long acceptor_handle,
			int conn_id);

	private Binder mBinder = null;
}
