/*
 * Checks that logcat is recorded into the auto_log folder of the external cache while glasses are
 * connected, and that recording stops on unplug. A stale, empty log file is seeded first. After
 * the connect exactly one log must remain, named by the time pattern, and it must grow. After
 * disconnect its length must hold still across a further second.
 */
package com.beltetec.glassescontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltetec.glassescontrol.manager.callback.IGlassesStatus.Status;
import com.beltetec.host.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** A13: while glasses are in, logcat goes to auto_log/logcat_<time>.log; the unplug stops it. */
@RunWith(RobolectricTestRunner.class)
public class LogRecordingTest {

    @Test
    public void logIsRecordedWhileGlassesAreIn() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "auto_log");
        File old = new File(dir, "logcat_2020-0101-000000.log");
        dir.mkdirs();
        assertTrue(old.createNewFile() && old.setLastModified(1577836800000L));
        HomeTestSupport.launch();
        Glasses.plugAir(2, true);
        HomeTestSupport.runUntilStatus(Status.sdkSuccess);

        File[] logs = dir.listFiles();
        // Exactly one file is left, so the new log does not sit beside the seeded one.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("logcat_\\d{4}-\\d{4}-\\d{6}\\.log"));
        // The seeded file was empty and matches the same name pattern, so only a non-zero length
        // within 5 s shows that a log is really being written.
        assertTrue(Glasses.runUntil(() -> logs[0].length() > 0, Duration.ofSeconds(5)));

        Glasses.unplug();
        HomeTestSupport.runUntilStatus(Status.disconnect);
        // One idle second lets recording wind down after the disconnect; the size is then sampled
        // and must not change over another second.
        Glasses.runUntil(() -> false, Duration.ofSeconds(1));
        long stopped = logs[0].length();
        Glasses.runUntil(() -> false, Duration.ofSeconds(1));
        assertEquals(stopped, logs[0].length());
    }
}
