/*
 * Runs the app on Robolectric through JUnitCore and exits with 1 on any failure. It grants camera
 * and audio, launches HomeActivity from the launcher intent, and plugs the glasses chosen by the
 * glasses property. It then waits up to 30 seconds for an END status, prints four text views and
 * renders the decor view to target/home.png.
 */
package com.beltetec.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.beltetec.glassescontrol.HomeActivity;
import com.beltetec.glassescontrol.R;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.EnumSet;

/**
 * HOST: starts the app on the Robolectric host the way Android does (App, then HomeActivity from
 * the launcher), plugs the stand-in glasses named by -Dglasses (none, air, ella), runs until the
 * status settles, prints the status and error lines and saves target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final EnumSet<IGlassesStatus.Status> END = EnumSet.of(IGlassesStatus.Status.sdkSuccess,
            IGlassesStatus.Status.sdkFailed, IGlassesStatus.Status.usbPermission,
            IGlassesStatus.Status.runPermission, IGlassesStatus.Status.hasOta,
            IGlassesStatus.Status.mrAppNotInstalled);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user grants what the home screen asks for
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        Glasses.phoneBattery(80);

        String glasses = System.getProperty("glasses", "none");
        if (glasses.equals("air")) {
            Glasses.plugAir(2, false);
        } else if (glasses.equals("ella")) {
            Glasses.plugElla(true, false);
        }
        if (!glasses.equals("none")) {
            Glasses.runUntil(() -> END.contains(XREALManager.getInstance().getStatus()), Duration.ofSeconds(30));
        }
        Glasses.runUntil(() -> false, Duration.ofMillis(500));

        System.out.println("status: " + text(home, R.id.tv_status));
        System.out.println("error:  " + text(home, R.id.tv_error));
        System.out.println(text(home, R.id.tv_sdk_version));
        System.out.println(text(home, R.id.tv_fm_version));

        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("home screen: " + png.getAbsolutePath());
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
