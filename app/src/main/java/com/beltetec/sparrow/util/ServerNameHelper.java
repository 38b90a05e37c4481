/*
 * Finds a server app's package by a broadcast exchange. A server calls StartReceiver, which
 * registers ServiceReceiver on its own handler thread; that receiver answers every request with a
 * reply carrying the server's package name. A client calls GetServerName, which registers a
 * ClientReceiver, sends requests over several rounds, and blocks until the rounds end. It then
 * returns the name stored in the shared static field, or an empty string if no reply came.
 */
package com.beltetec.sparrow.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ServerNameHelper {
    /**
     * Server and client are matched only by these action strings and extra keys, so both sides
     * must use the same values.
     */
    public static final String SERVER_RECEIVER_ID = "ai.nreal.sparrow.util.action.ServiceReceiver";
    public static final String SERVER_RECEIVER_MSGNAME = "serverName";
    public static final String CLIENT_RECEIVER_ID = "ai.nreal.sparrow.util.action.ClientReceiver";
    public static final String CLIENT_RECEIVER_MSGNAME = "clientName";
    // A server's answer counts only from an app that holds this (signature) permission.
    public static final String SERVER_NAME_PERMISSION = "ai.nreal.sparrow.util.permission.SERVER_NAME";
    /**
     * GetServerName makes this many rounds, each waiting up to CLIENT_WAIT_SECONDS, so a lookup
     * blocks its caller for up to 5 × 1 = 5 seconds.
     */
    public static final int CLIENT_TRY_TIMES = 5;
    public static final int CLIENT_WAIT_SECONDS = 1;
    private static String service_package_name = "";
    private static final String TAG = "ServerHelper";
    /**
     * Non-null exactly while the server receiver is registered; StartReceiver and StopReceiver
     * change it only under the class lock.
     */
    private static ServiceReceiver mServiceReceiver = null;
    /**
     * Created once and never quit, so it is reused after StopReceiver by a later StartReceiver.
     */
    private static HandlerThread serverNameThread = null;

    public static class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The requester's name is only logged; the reply goes out either way.
            if ((intent.getExtras() != null) && (intent.getExtras().get(CLIENT_RECEIVER_MSGNAME) != null)) {
                Log.d(TAG, "Asked by:" + intent.getExtras().get(CLIENT_RECEIVER_MSGNAME).toString());
            } else {
                Log.d(TAG, "Asked by unknown");
            }
            Intent server_msg_intent = new Intent();
            server_msg_intent.setAction(CLIENT_RECEIVER_ID);
            server_msg_intent.putExtra(SERVER_RECEIVER_MSGNAME, context.getPackageName());
            // Clients register with SERVER_NAME_PERMISSION, so this reply reaches them only if
            // this app holds that permission.
            context.sendBroadcast(server_msg_intent);
        }
    }

    public static void StartReceiver(Context context) {
        Log.w(TAG, "StartReceiver created:" + (mServiceReceiver!=null));

        if (serverNameThread == null) {
            serverNameThread = new HandlerThread("NRSvrName");
            serverNameThread.start();
        }
        Log.w(TAG,"run on thread:" + serverNameThread.getThreadId());

        synchronized (ServerNameHelper.class) {
            if (mServiceReceiver == null) {
                mServiceReceiver = new ServiceReceiver();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SERVER_RECEIVER_ID);
                Handler svrNameHandler = new Handler(serverNameThread.getLooper());

                // The overload with a flags argument exists from API 33 on; RECEIVER_EXPORTED lets
                // broadcasts from other apps, the clients, reach the receiver.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    //tiramisu release
                    context.registerReceiver(mServiceReceiver, intentFilter,
                            null, svrNameHandler, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(mServiceReceiver, intentFilter,
                            null, svrNameHandler);
                }
            }
        }
    }
    public static void StopReceiver(Context context) {
        Log.w(TAG, "StopReceiver created:" + (mServiceReceiver!=null));
        synchronized (ServerNameHelper.class) {
            if (mServiceReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that this
                // context did not register, so pass the context used in StartReceiver.
                context.unregisterReceiver(mServiceReceiver);
                mServiceReceiver = null;
            }
        }
    }

    public static class ClientReceiver extends BroadcastReceiver {
        private Semaphore mSemaphore;
        ClientReceiver(Semaphore semaphore) {
            mSemaphore = semaphore;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getExtras() != null) && (intent.getExtras().get(SERVER_RECEIVER_MSGNAME) != null)) {
                // Every valid reply overwrites the name, so when several servers answer, the last
                // answer wins.
                service_package_name = intent.getExtras().get(SERVER_RECEIVER_MSGNAME).toString();
            } else {
                Log.w(TAG, "receive error msg");
            }
            if (mSemaphore != null) {
                // The permit is released even for a reply without a name, so a bad reply still
                // ends that round's wait.
                mSemaphore.release();
            } else {
                Log.w(TAG, "receive other server msg?");
            }
        }
    }

    public static String GetServerName(Context context) {
        HandlerThread getNameThread = new HandlerThread("getSvrName");
        getNameThread.start();
        // The request sends and the reply deliveries both run on this thread's looper, so the
        // caller can block on the semaphore without stopping replies from arriving.
        Handler getNameHandler = new Handler(getNameThread.getLooper());
        Semaphore mSemaphore = new Semaphore(0);
        ClientReceiver clientReceiver = new ClientReceiver(mSemaphore);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CLIENT_RECEIVER_ID);
        // Each lookup starts empty, so a name from an earlier lookup is not returned again.
        service_package_name = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            //tiramisu release
            context.registerReceiver(clientReceiver, intentFilter,
                    SERVER_NAME_PERMISSION, getNameHandler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(clientReceiver, intentFilter,
                    SERVER_NAME_PERMISSION, getNameHandler);
        }
        for (int i = 0; i < CLIENT_TRY_TIMES; ++i) {
            getNameHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent get_servier_intent = new Intent();
                    get_servier_intent.setAction(SERVER_RECEIVER_ID);
                    get_servier_intent.putExtra(CLIENT_RECEIVER_MSGNAME, context.getPackageName());
                    context.sendBroadcast(get_servier_intent);
                }
            });
            try {
                // The loop never stops early. After a reply, the later rounds still send and wait,
                // and each extra reply adds a permit that lets a later wait return at once.
                boolean success = mSemaphore.tryAcquire(CLIENT_WAIT_SECONDS, TimeUnit.SECONDS);
                if (!success) {
                    Log.w(TAG, "Timeout while get server name");
                }
            } catch (Exception e) {
                Log.w(TAG, "exception while get server name");
                e.printStackTrace();
            }
        }
        // Unregistering before returning stops replies that arrive after the rounds from reaching
        // this receiver.
        context.unregisterReceiver(clientReceiver);
        getNameThread.quitSafely();
        Log.w(TAG, "Get server is:" + service_package_name);
        return service_package_name;
    }
}
