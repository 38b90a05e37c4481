/*
 * Checks two kinds of forwarding. One is ServerNameHelper's receiver exchange, where one app is
 * both server and client. The other is ActivityLifecycleCallbacks and the chameleon frame
 * listeners, which pass activity and frame events to the native side.
 */
package com.beltetec.sparrow.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.beltetec.chameleon.ImageListener;
import com.beltetec.chameleon.SurfaceListener;
import com.beltetec.stub.NativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * C4 and C5: a client asks for the server's package and gets it; activity resume and pause and the
 * frame listeners reach the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {

    @Test
    public void serverNameReachesClient() {
        Application app = RuntimeEnvironment.getApplication();
        // the app declares the permission with signature level, so installing grants it
        shadowOf(app).grantPermissions(ServerNameHelper.SERVER_NAME_PERMISSION);
        ServerNameHelper.StartReceiver(app);
        // The running receiver answers with this app's own package, since the same app plays both
        // roles.
        assertEquals(app.getPackageName(), ServerNameHelper.GetServerName(app));
        ServerNameHelper.StopReceiver(app);
    }

    @Test
    public void lifecycleAndFramesReachNative() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Registered after setup, so only the pause and resume below reach the native side.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks());
        NativeHost.takeRecords();
        activity.pause().resume();
        // The null arguments do not show in the records; only the two numbers given to each
        // constructor do.
        new SurfaceListener(1, 2).onFrameAvailable(null);
        new ImageListener(3, 4).onImageAvailable(null);
        assertEquals("nativeOnActivityPaused activity=yes\nnativeOnActivityResumed activity=yes\n"
                + "nativeOnSurfaceFrameAvailale handle=1 object=2\nnativeOnImageAvailale handle=3 object=4\n",
                NativeHost.takeRecords());
    }
}
