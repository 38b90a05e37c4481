package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.glassescontrol.ota_view.OtaProgressFragment;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * A12: an MCU image the glasses refuse ends the update with "Update failed" and the disconnect
 * status; with two updates counted, the one audio part fills half the bar.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaFailureTest {

    @Test
    public void refusedImageFailsUpdate() throws Exception {
        HomeActivity home = HomeTestSupport.launch();
        Glasses.phoneBattery(80);
        Glasses.plugElla(true, false);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);
        try (FileWriter image = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s/mcu.bin"))) {
            image.write("not an MCU image");
        }

        OtaProgressFragment progress = new OtaProgressFragment(2);
        progress.showThis(home.getSupportFragmentManager());
        Glasses.runUntil(() -> progress.getView() != null, Duration.ofSeconds(5));
        ProgressBar bar = progress.getView().findViewById(R.id.pb_progress);
        assertTrue(Glasses.runUntil(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") != progress,
                Duration.ofSeconds(60)));
        assertEquals(50, bar.getProgress());
        TextView result = home.getSupportFragmentManager().findFragmentByTag("dialog").getView()
                .findViewById(R.id.tv_result_title);
        assertEquals("Update failed", result.getText());
        assertEquals(Status.disconnect, XREALManager.getInstance().getStatus());
    }
}
