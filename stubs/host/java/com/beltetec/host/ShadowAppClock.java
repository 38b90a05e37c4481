package com.beltetec.host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * HOST STAND-IN: the phone's SystemClock.sleep. On the app's own threads it waits for real, as on
 * a phone, and leaves the host's clock alone; on the main thread it keeps Robolectric's sleep,
 * which moves the clock on by the time asked for.
 */
@Implements(SystemClock.class)
public class ShadowAppClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        try {
            // An interrupt ends this wait early; Android's SystemClock.sleep always waits the full
            // time.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
