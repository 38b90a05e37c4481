package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.glassescontrol.ota_view.OtaProgressFragment;
import com.beltetec.host.Glasses;
import com.beltetec.nebula.controlmanager.GlassesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import ai.nreal.glasses.control.OtaManager;

/** A12: the progress dialog runs the update of OV580, MCU and audio on Ella glasses to its result. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {

    @Test
    public void updateRunsToSuccess() {
        HomeActivity home = HomeTestSupport.launch();
        Glasses.phoneBattery(80);
        Glasses.plugElla(true, false);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);
        OtaManager ota = new OtaManager(RuntimeEnvironment.getApplication());
        assertEquals("05.5.08.059_20240228", ota.readFWVersion(0));

        OtaProgressFragment progress = new OtaProgressFragment(1);
        progress.showThis(home.getSupportFragmentManager());
        Glasses.runUntil(() -> progress.getView() != null, Duration.ofSeconds(5));
        ProgressBar bar = progress.getView().findViewById(R.id.pb_progress);
        assertTrue(Glasses.runUntil(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") != progress,
                Duration.ofSeconds(60)));
        assertEquals(100, bar.getProgress());
        TextView result = home.getSupportFragmentManager().findFragmentByTag("dialog").getView()
                .findViewById(R.id.tv_result_title);
        assertEquals("Upgrade Successfully", result.getText());

        assertEquals(GlassesManager.GlassesState.usb_connect, GlassesManager.getInstance().getGlassesState());
        assertEquals("05.5.08.060_20240601", ota.readFWVersion(0));
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(filesDir, "o/o.cfg").exists());
    }
}
