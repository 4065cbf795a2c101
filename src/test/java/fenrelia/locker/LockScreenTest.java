/*
 * Robolectric tests of how a lockscreen starts and closes. They cover immediate and delayed
 * starts, a screen turned on during the delay, the fingerprint lock error, a missing fingerprint
 * service, and the never-unlocked error. They also cover the service reopening the activity,
 * closing a recreated activity, and unlocking by sliding the pager. Each test resets
 * LaunchActivity's static state first.
 */
package fenrelia.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import fenrelia.locker.jOS.SlideToUnlock;
import fenrelia.locker.preferences.Pref;
import fenrelia.locker.preferences.ReportProblemActivity;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive each activity, so one test's activity would otherwise affect the
        // next.
        LaunchActivity.self = null;
        LaunchActivity.serviceStarted = false;
        LaunchActivity.shouldBeOnTop = true;
    }

    void setDelay(int seconds, boolean screenOn) {
        // "DelayOnStart" holds the start delay in seconds, and the shadow PowerManager sets
        // whether the screen counts as on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("DelayOnStart", seconds).commit();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(screenOn);
    }

    static boolean fullscreen(LaunchActivity a) {
        // True when the window has FLAG_FULLSCREEN, which hides the status bar.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    static void assertServiceStarted(LaunchActivity a) {
        // getNextStartedService takes the intent off the recorded queue, so a second call sees the
        // next start or null.
        assertEquals(LockscreenService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    /** Checks the report that the activity opened, and returns the message that it shows. */
    static String report(LaunchActivity a, int code) {
        Intent report = shadowOf(a).getNextStartedActivity();
        assertEquals(ReportProblemActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(code, report.getIntExtra("errorcode", 0));
        // Builds the report activity from the same intent and reads the single TextView it set as
        // its content.
        ReportProblemActivity r = Robolectric.buildActivity(ReportProblemActivity.class, report).setup().get();
        ViewGroup content = r.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void startsAtOnce() {
        SlideToUnlock a = Robolectric.buildActivity(SlideToUnlock.class).setup().get();
        // The pager opens on page 1, the lock page.
        assertEquals(1, SlideToUnlock.mPager.getCurrentItem());
        assertTrue(a.findViewById(R.id.clock).isShown());
        // Portrait is expected because the default test configuration does not count as a large
        // screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(fullscreen(a));
        assertServiceStarted(a);
        // Starting the lockscreen disables WizardActivity and stores "disableNoBacked" as false.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, "fenrelia.locker.WizardActivity")));
        assertFalse(Pref.getBoolean(app, "disableNoBacked", true));
    }

    @Test
    public void startsAfterDelay() {
        setDelay(2, false);
        // A "statusBarVisibility" of 1 leaves the window without the fullscreen flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("statusBarVisibility", 1).commit();
        SlideToUnlock a = Robolectric.buildActivity(SlideToUnlock.class).setup().get();
        // During the delay the service is not yet started, until the looper moves 2 seconds on.
        assertNull(shadowOf(a).getNextStartedService());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertServiceStarted(a);
        assertFalse(fullscreen(a));
    }

    @Test
    public void screenOnDuringDelayCloses() {
        setDelay(2, false);
        SlideToUnlock a = Robolectric.buildActivity(SlideToUnlock.class).setup().get();
        // Turning the screen on during the delay closes the lockscreen, and the service never
        // starts.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedService());

        setDelay(2, true);
        // A screen that is already on when the delay begins closes the lockscreen right away.
        assertTrue(Robolectric.buildActivity(SlideToUnlock.class).setup().get().isFinishing());
    }

    @Test
    public void fingerprintLockReportsError500() {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        // Hardware present with one enrolled fingerprint makes the lockscreen report error 500,
        // finish, and skip the service.
        fingerprints.setDefaultFingerprints(1);
        SlideToUnlock a = Robolectric.buildActivity(SlideToUnlock.class).setup().get();
        assertEquals(app.getString(R.string.error_500), report(a, 500));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedService());
    }

    @Test
    public void startsWithoutFingerprintService() {
        // From targetSdk 26 on, an absent service makes getSystemService return null.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
        // Combined with targetSdk 26, this makes getSystemService return null for the fingerprint
        // service; the lockscreen must still start.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        SlideToUnlock a = Robolectric.buildActivity(SlideToUnlock.class).setup().get();
        assertServiceStarted(a);
    }

    @Test
    public void neverUnlockedReportsError501() {
        ActivityController<SlideToUnlock> controller = Robolectric.buildActivity(SlideToUnlock.class).setup();
        // Window focus starts the wait, and 3 seconds later, with no unlock ever recorded, error
        // 501 is reported.
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.error_501), report(controller.get(), 501));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void serviceReopensLockscreen() {
        ActivityController<SlideToUnlock> controller = Robolectric.buildActivity(SlideToUnlock.class).setup();
        Intent start = shadowOf(controller.get()).getNextStartedService();
        // Built from the exact intent the activity started, so the service gets the "selfClass"
        // extra.
        Robolectric.buildService(LockscreenService.class, start).create().startCommand(0, 1);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(SlideToUnlock.class.getName(), reopen.getComponent().getClassName());
        // A screen-off relaunch carries no "sender" extra.
        assertNull(reopen.getStringExtra("sender"));

        // Pausing the activity causes it to be reopened, this time with the "sender" extra set.
        controller.pause();
        ShadowLooper.idleMainLooper();
        Intent onTop = shadowOf(app).getNextStartedActivity();
        assertEquals(SlideToUnlock.class.getName(), onTop.getComponent().getClassName());
        assertEquals("assureLaunchActivityOnTop", onTop.getStringExtra("sender"));
        // An activity started from that intent stays open.
        assertFalse(Robolectric.buildActivity(SlideToUnlock.class, onTop).create().get().isFinishing());

        LaunchActivity.closeActivity();
        // After closeActivity, the same intent gives an activity that finishes at once.
        assertTrue(Robolectric.buildActivity(SlideToUnlock.class, onTop).create().get().isFinishing());
    }

    @Test
    public void recreatedLockscreenCloses() {
        ActivityController<SlideToUnlock> controller = Robolectric.buildActivity(SlideToUnlock.class).setup();
        // controller.get now returns the recreated instance, and closeActivity must finish that
        // one.
        controller.recreate();
        LaunchActivity.closeActivity();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void slidingToFirstPageUnlocks() {
        SlideToUnlock a = Robolectric.buildActivity(SlideToUnlock.class).setup().get();
        // Pressing back does not stop the unlock checked at the end of this test.
        a.onBackPressed();
        // Changing the static orientation changes the live activity's requested orientation.
        LaunchActivity.setStaticRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

        ViewPager pager = SlideToUnlock.mPager;
        pager.beginFakeDrag();
        // A drag of 70% of the page width to the right moves the pager toward page 0.
        pager.fakeDragBy(pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        // The host draws a frame every 16 ms; each draw moves the settling pager on.
        View window = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 60 frames, about a second, and stops once the pager reports it is idle.
        for (int frame = 0; frame < 60 && SlideToUnlock.isScrolling; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            window.draw(canvas);
        }
        assertEquals(0, pager.getCurrentItem());
        assertTrue(Pref.getBoolean(a, Pref.KEY_UNLOCKED_ONCE, false));
        // Settling on page 0 records the unlock and closes the activity.
        assertTrue(a.isFinishing());
    }
}
