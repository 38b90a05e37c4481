/*
 * Finds a server app's package through a request and reply broadcast pair. On the server side,
 * StartReceiver registers ServiceReceiver on a dedicated handler thread, and that receiver answers
 * each request with its own package name. On the client side, GetServerName registers a
 * ClientReceiver, posts a request each round, and waits on a semaphore that the receiver releases.
 * After all rounds it returns the last stored name, or an empty string.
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
     * Matching between the two sides rests only on these action strings and extra keys, so server
     * and client must agree on every one of them.
     */
    public static final String SERVER_RECEIVER_ID    =
            "ai.nreal.sparrow.util.action.ServiceReceiver";
    public static final String SERVER_RECEIVER_MSGNAME = "serverName";
    public static final String CLIENT_RECEIVER_ID    =
            "ai.nreal.sparrow.util.action.ClientReceiver";
    public static final String CLIENT_RECEIVER_MSGNAME = "clientName";
    // A server's answer counts only from an app that holds this (signature) permission.
    public static final String SERVER_NAME_PERMISSION =
            "ai.nreal.sparrow.util.permission.SERVER_NAME";

    // default wait time
    public static final int CLIENT_TRY_TIMES  = 5;
    /**
     * Each round waits this long, so with CLIENT_TRY_TIMES of 5 a lookup blocks its caller for up
     * to 5 seconds.
     */
    public static final int CLIENT_WAIT_SECONDS = 1;

    private static final String TAG = "ServerHelper";

    /**
     * Shared by all lookups; ClientReceiver writes it on the lookup thread, and GetServerName
     * reads it once the rounds are over.
     */
    private static String service_package_name = "";
    /**
     * Non-null exactly while registered; changed only under the class lock.
     */
    private static ServiceReceiver mServiceReceiver = null;
    private static HandlerThread serverNameThread = null;

    // Server start receiver
    public static void StartReceiver(Context context) {
        Log.w(TAG, "StartReceiver created:" + (mServiceReceiver != null));

        if (serverNameThread == null) {
            serverNameThread = new HandlerThread("NRSvrName");
            serverNameThread.start();
        }
        Log.w(TAG, "run on thread:" + serverNameThread.getThreadId());

        // A repeated StartReceiver while the receiver is registered only logs, so the receiver is
        // never registered twice.
        synchronized (ServerNameHelper.class) {
            if (mServiceReceiver == null) {
                mServiceReceiver = new ServiceReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(SERVER_RECEIVER_ID);
                Handler handler = new Handler(serverNameThread.getLooper());
                // The overload with a flags argument exists from API 33 on; RECEIVER_EXPORTED lets
                // the clients' broadcasts from other apps reach the receiver.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    context.registerReceiver(mServiceReceiver, filter, null, handler,
                            Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(mServiceReceiver, filter, null, handler);
                }
            }
        }
    }

    // Server stop receiver
    public static void StopReceiver(Context context) {
        Log.w(TAG, "StopReceiver created:" + (mServiceReceiver != null));
        synchronized (ServerNameHelper.class) {
            if (mServiceReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver this context
                // did not register, so pass the context used in StartReceiver. The handler thread
                // is left running for a later start.
                context.unregisterReceiver(mServiceReceiver);
                mServiceReceiver = null;
            }
        }
    }

    public static String GetServerName(Context context) {
        HandlerThread getNameThread = new HandlerThread("getSvrName");
        getNameThread.start();
        // The request sends and the reply deliveries both run on this looper, so blocking the
        // calling thread on the semaphore does not hold up the replies.
        Handler handler = new Handler(getNameThread.getLooper());

        // Receive server name.
        Semaphore semaphore = new Semaphore(0);
        ClientReceiver mClientReceiver = new ClientReceiver(semaphore);

        IntentFilter filter = new IntentFilter();
        filter.addAction(CLIENT_RECEIVER_ID);
        // Each lookup starts empty, so a name from an earlier lookup is not returned again.
        service_package_name = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            context.registerReceiver(mClientReceiver, filter, SERVER_NAME_PERMISSION, handler,
                    Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mClientReceiver, filter, SERVER_NAME_PERMISSION, handler);
        }

        // try to get server name.
        for (int i = 0; i < CLIENT_TRY_TIMES; i++) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent get_servier_intent = new Intent();
                    get_servier_intent.setAction(SERVER_RECEIVER_ID);
                    get_servier_intent.putExtra(CLIENT_RECEIVER_MSGNAME,
                            context.getPackageName());

                    context.sendBroadcast(get_servier_intent);
                }
            });

            try {
                // No round ends the loop early. After a reply, the later rounds still send and
                // wait, and each extra reply leaves a permit that lets a later wait return at
                // once.
                if (!semaphore.tryAcquire(CLIENT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Timeout while get server name");
                }
            } catch (Exception e) {
                Log.w(TAG, "exception while get server name");
                e.printStackTrace();
            }
        }

        // Unregistering before returning stops replies that arrive late from reaching this
        // receiver.
        context.unregisterReceiver(mClientReceiver);
        getNameThread.quitSafely();

        // return server name.
        Log.w(TAG, "Get server is:" + service_package_name);
        return service_package_name;
    }

    public static class ClientReceiver extends BroadcastReceiver {

        private Semaphore mSemaphore;

        ClientReceiver(Semaphore semaphore) {
            mSemaphore = semaphore;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply without the name leaves the stored name as it was and only logs.
            if (intent.getExtras() == null ||
                    intent.getExtras().get(SERVER_RECEIVER_MSGNAME) == null) {
                Log.w(TAG, "receive error msg");
            } else {
                service_package_name = intent.getExtras().get(SERVER_RECEIVER_MSGNAME).toString();
            }

            if (mSemaphore != null) {
                // The permit is released even for a bad reply, so that round's wait ends early
                // either way.
                mSemaphore.release();
            } else {
                Log.w(TAG, "receive other server msg?");
            }
        }
    }

    public static class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null ||
                    intent.getExtras().get(CLIENT_RECEIVER_MSGNAME) == null) {
                Log.d(TAG, "Asked by unknown");
            } else {
                Log.d(TAG, "Asked by:" + intent.getExtras().get(CLIENT_RECEIVER_MSGNAME).toString());
            }
            Intent server_msg_intent = new Intent();
            server_msg_intent.setAction(CLIENT_RECEIVER_ID);
            server_msg_intent.putExtra(SERVER_RECEIVER_MSGNAME,
                    context.getPackageName());

            // Clients register with SERVER_NAME_PERMISSION, so this reply is delivered to them
            // only if this app holds that permission.
            context.sendBroadcast(server_msg_intent);
        }
    }

}
