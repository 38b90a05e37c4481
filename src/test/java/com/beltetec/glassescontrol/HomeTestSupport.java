/*
 * Wraps the Robolectric setup of HomeActivity and turns the Glasses stub's asynchronous work into
 * waits that block. launch grants the camera and record-audio permissions, then builds the
 * activity from the launcher intent. runUntilStatus, runUpdate and nextStartedApp read the state
 * the app leaves behind, and the text helpers read TextViews by id. The update helpers expect the
 * OTA dialogs under the fragment tag dialog, so closeUpdateResult and updateResult need a
 * runUpdate to have left the result dialog there.
 */
package com.beltetec.glassescontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.beltetec.glassescontrol.helper.SPUtils;
import com.beltetec.glassescontrol.manager.XREALManager;
import com.beltetec.glassescontrol.manager.callback.IGlassesStatus;
import com.beltetec.glassescontrol.ota_view.OtaProgressFragment;
import com.beltetec.glassescontrol.ota_view.OtaResultFragment;
import com.beltetec.host.Glasses;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Opens HomeActivity from the launcher as Android does, and reads what it shows.
 */
final class HomeTestSupport {
    private HomeTestSupport() {
    }

    /** Opens the home screen; the user has granted the permissions it asks for. */
    static HomeActivity launch() {
        // Gives only the activity. launchController keeps the controller for tests that drive
        // later lifecycle steps.
        return launchController().get();
    }

    static ActivityController<HomeActivity> launchController() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Granted on every launch, so a test that wants a refusal must deny after launching.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume. Idling the main looper then
        // runs the work the activity posted while starting.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Installs a launchable app and saves it as the MR app. */
    static void saveMrApp(String packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The activity and its MAIN/LAUNCHER filter let the package manager find a launch intent
        // for the package.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        SPUtils.getInstance().put("SAVE_MR_PKG_NAME", packageName);
    }

    /** Runs the app until the glasses status is one of those given (at most 30 s). */
    static IGlassesStatus.Status runUntilStatus(IGlassesStatus.Status... statuses) {
        List<IGlassesStatus.Status> wanted = Arrays.asList(statuses);
        // Ends without error when the 30 s pass without a match; callers compare the returned
        // status themselves.
        Glasses.runUntil(() -> wanted.contains(XREALManager.getInstance().getStatus()), Duration.ofSeconds(30));
        // Runs 300 ms more after the match, so work that follows the status change, such as text
        // updates, has happened before the status is read.
        Glasses.runUntil(() -> false, Duration.ofMillis(300));
        return XREALManager.getInstance().getStatus();
    }

    /** The next activity the app started that is not its own. */
    static Intent nextStartedApp() {
        Intent intent;
        // Drains recorded activities, skipping those with no component or in this app's package.
        // Returns null once none is left.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())));
        return intent;
    }

    /**
     * Shows the progress dialog for the given number of updates and runs the update until the
     * result dialog replaces it; gives the progress bar.
     */
    static ProgressBar runUpdate(HomeActivity home, int otaNum) {
        FragmentManager fragments = home.getSupportFragmentManager();
        // The dialog is built and shown here directly for otaNum updates.
        OtaProgressFragment progress = new OtaProgressFragment(otaNum);
        progress.showThis(fragments);
        // The view exists only after the fragment transaction has run, so the progress bar is
        // looked up after this wait.
        Glasses.runUntil(() -> progress.getView() != null, Duration.ofSeconds(5));
        ProgressBar bar = progress.getView().findViewById(R.id.pb_progress);
        // Waits up to 90 s for the result fragment to take the dialog tag. A timeout is not an
        // error here: the caller's read fails instead.
        Glasses.runUntil(() -> fragments.findFragmentByTag("dialog") instanceof OtaResultFragment, Duration.ofSeconds(90));
        return bar;
    }

    /** Reads the result dialog's title and closes the dialog with its button, as the user does. */
    static String closeUpdateResult(HomeActivity home) {
        String result = updateResult(home);
        // Clicking tv_got_it closes the dialog. Idling lets the removal run before a later
        // runUpdate shows a new one.
        home.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.tv_got_it).performClick();
        ShadowLooper.idleMainLooper();
        return result;
    }

    static String updateResult(HomeActivity home) {
        // With no fragment under the dialog tag, this throws a NullPointerException.
        return text(home.getSupportFragmentManager().findFragmentByTag("dialog").getView(), R.id.tv_result_title);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(HomeActivity home, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String lastToast() {
        ShadowLooper.idleMainLooper();
        // Idles first, so a toast posted to the main looper has been shown before it is read. With
        // no toast at all, getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }
}
