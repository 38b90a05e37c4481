/*
 * Drives the binder transport inside one Robolectric process. A NativeHost stub ties server name
 * srv to acceptor handle 21. The Acceptor service is created, and its binder is handed back for
 * binds aimed at the acceptor class. Connector instances then bind to that binder. Everything the
 * transport passes to the native side lands in NativeHost's record log, and the tests compare it
 * as exact text, so the order of those records is checked too. The second test checks how repeated
 * startListen and stopListen calls settle the service's foreground state.
 */
package com.beltetec.framework.net.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.beltetec.host.Glasses;
import com.beltetec.stub.NativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

/**
 * C3: a connector reaches a listening acceptor in the same process and messages flow to the
 * native side; the acceptor refuses while nobody listens and for an unknown server; the first
 * listen decides whether the service runs in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderTransportTest {

    @Test
    public void connectorAndAcceptorExchangeMessages() {
        Application app = RuntimeEnvironment.getApplication();
        // Pairs srv with handle 21. The expected log line nativeGetAcceptorHandle name=srv
        // handle=21 comes from this pairing.
        NativeHost.registerAcceptor("srv".getBytes(), 21);
        // The service's own onBind binder is used twice. It is wrapped as acceptor for the direct
        // connectOrAccept calls below. It is also given to the shadow application, so a
        // bindService for the class Util.getAcceptorClass names delivers this same object to
        // Connector.
        IBinder binder = Robolectric.buildService(ai.nreal.framework.net.binder.Acceptor.class).create().get()
                .onBind(new Intent());
        IConnectorOrAcceptor acceptor = IConnectorOrAcceptor.Stub.asInterface(binder);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), Util.getAcceptorClass().getName()), binder);

        // nobody listens yet
        Connector refused = new Connector();
        // 31 is the connector id. With no listen started the acceptor refuses. The failure record
        // shows callback=0 because this connector never had setNativeNewConnectionCallback called,
        // unlike the one below, which logs 22.
        refused.connect(app, app.getPackageName(), "srv".getBytes(), 31);
        assertTrue(Glasses.runUntil(() -> NativeHost.takeRecords().contains("nativeConnectFailed callback=0 connector=31"),
                Duration.ofSeconds(5)));

        // Must come before the second connect. It also starts the acceptor service, which the
        // shadow records as the next started service.
        Acceptor.startListen(app);
        assertEquals(Util.getAcceptorClass().getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Connector connector = new Connector();
        // 22 comes back to the native side as callback= in nativeNewConnection, and 32, passed to
        // connect, comes back as connector=.
        connector.setNativeNewConnectionCallback(22);
        connector.connect(app, app.getPackageName(), "srv".getBytes(), 32);
        // the acceptor records nativePostNewConnection only after the connector's own connection
        // has been handed to the native side, so from then on lastConnection is the connector's
        assertTrue(Glasses.runUntil(() -> NativeHost.recorded("nativePostNewConnection"), Duration.ofSeconds(5)));
        Connection connection = (Connection) NativeHost.lastConnection();
        assertTrue(connection.sendMessage("hi".getBytes()));
        // A descriptor of -1 is logged as fd=none.
        assertTrue(connection.sendFd(-1, "key".getBytes()));
        connection.close();
        // Expected order: handle lookup, new connection id 1, pre-registration, the connector's
        // own nativeNewConnection, post-registration, then both sends and the removal that close
        // causes. All acceptor-side lines use handle 21 and conn 1. The refused attempt's line is
        // absent because the wait above already took it, so takeRecords hands back only what was
        // logged since it was last called.
        assertEquals("nativeGetAcceptorHandle name=srv handle=21\n"
                + "nativeGetNewConnId handle=21 id=1\n"
                + "nativePreNewConnection handle=21 conn=1\n"
                + "nativeNewConnection callback=22 connector=32\n"
                + "nativePostNewConnection handle=21 conn=1\n"
                + "nativeOnMessage callback=0 conn=1 message=hi\n"
                + "nativeOnFd callback=0 conn=1 fd=none key=key\n"
                + "nativeRemoveConnection callback=0 conn=1\n", NativeHost.takeRecords());

        // An unknown server name is refused even while listening.
        assertFalse(connectOrAccept(acceptor, "other"));
        Acceptor.stopListen(app);
        // After stopListen the known name srv is refused as well, and the service stop is
        // recorded.
        assertFalse(connectOrAccept(acceptor, "srv"));
        assertEquals(Util.getAcceptorClass().getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void firstListenChoosesTheServiceKind() {
        Application app = RuntimeEnvironment.getApplication();
        Acceptor.startListen(app);
        // a plain-mode listen while the foreground start is on its way changes nothing
        Acceptor.startListen(app, 1);
        // The service instance is created only after both listens, yet it still carries the
        // foreground notification. The first listen's choice holds through the plain-mode call and
        // both stops.
        Acceptor service = Robolectric.buildService(ai.nreal.framework.net.binder.Acceptor.class).create().get();
        Acceptor.stopListen(app);
        Acceptor.stopListen(app);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // a connection the peer never answered closes without a send side
        new Connection().close();
    }

    /**
     * Calls connectOrAccept straight through the AIDL proxy with connector id 9, a fresh
     * Connection wrapped as receiver, and null as the last argument. The checked RemoteException
     * is rethrown unchecked so callers stay single assertions.
     */
    private static boolean connectOrAccept(IConnectorOrAcceptor acceptor, String server) {
        try {
            return acceptor.connectOrAccept(server.getBytes(), 9, new IConnOnRecv(new Connection()), null);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
