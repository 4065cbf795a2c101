/*
 * An abstract activity that shows itself over the keyguard and then hands control to the
 * subclass's startService(), either at once or after the DelayOnStart delay. Static fields (self,
 * serviceStarted, shouldBeOnTop, mKeyguardManager) are shared across instances, so static helpers
 * can act on the live instance and a relaunch can tell whether it should stay. During a delay, a
 * screen-on receiver cancels the pending start and finishes. On API 23+ with both a fingerprint
 * sensor and an enrolled fingerprint, the start runnable opens ReportProblemActivity with code 500
 * instead. onResume and onPause broadcast foreground and background actions, and onResume may
 * disable the keyguard.
 */
package fenrelia.locker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;
import fenrelia.locker.preferences.ReportProblemActivity;
import fenrelia.logger.Log;

public abstract class LaunchActivity extends Activity {

    protected final static String TAG = "LaunchActivity";
    /**
     * Set true only after the subclass's startService() runs, and cleared by finish() and
     * closeActivity(). The screen-on receiver, onResume and setStatusBarVisibility all branch on
     * it.
     */
    protected static boolean serviceStarted = false;
    protected Handler mHandler = new Handler();
    private static KeyguardManager mKeyguardManager;
    protected static LaunchActivity self;
    protected Class<?> selfClass;
    protected int mDelayTime;
    protected boolean noDelay = false;
    protected boolean screenOnRegistered = false;
    protected boolean displayUnsupportedDeviceAlert;
    public static final String ACTION_FOREGROUND = "fenrelia.locker.LaunchActivity.FOREGROUND";
    public static final String ACTION_BACKGROUND = "fenrelia.locker.LaunchActivity.BACKGROUND";
    /**
     * Cleared whenever the activity finishes. While it is false, a launch whose sender is
     * assureLaunchActivityOnTop finishes immediately.
     */
    static boolean shouldBeOnTop = true;
    boolean isSecuredLockscreenEnabled;

    /**
     * If the screen turns on before the delayed start has run, the start is cancelled and the
     * activity finishes. After the start has run, the receiver just unregisters itself.
     */
    final BroadcastReceiver screenOnBr = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (!serviceStarted) {
                    Log.d(TAG, "Screen on received");
                    mHandler.removeCallbacks(startService);
                    //the service has not been started yet, so we finish the activity
                    finish();
                } else {
                    unregisterReceiver(screenOnBr);
                    screenOnRegistered = false;
                }
            }
        }
    };

    /**
     * Does nothing when no instance is held in self.
     */
    public static void setStaticRequestedOrientation(int r) {
        if (self != null)
            self.setRequestedOrientation(r);
    }

    @SuppressLint("NewApi")
    public static void closeActivity() {
        Log.d(TAG, "closeActivity()");
        if (self != null) {
            shouldBeOnTop = false;
            self.moveTaskToBack(false);
            self.finish();
        }
        serviceStarted = false;
    }


    final Runnable startService = new Runnable() {

        @Override
        public void run() {
            // The flag was computed in onCreate, so a fingerprint enrolled after onCreate is not
            // seen here.
            if (isSecuredLockscreenEnabled) {
                //Do not start the LockscreenService and report error
                Intent i = new Intent(LaunchActivity.this, ReportProblemActivity.class);
                i.putExtra("errorcode", 500);
                startActivity(i);
                finish();
            } else {
                Log.d(TAG, "startService ");
                int r = LockScreen.getTargetOrientation(getApplicationContext());
                setRequestedOrientation(r);
                startService();
                // This flag must be set before setStatusBarVisibility, which does nothing while
                // serviceStarted is false.
                serviceStarted = true;
                setStatusBarVisibility(getApplicationContext(), getWindow());
            }
        }

    };


    protected abstract void startService();

    @SuppressLint("InlinedApi")
    @TargetApi(21)
    public static void setStatusBarVisibility(Context ctx, Window window) {
        // A statusBarVisibility of 0 (the default) hides the status bar, and any other value shows
        // it. API 21+ gets transparent bars. API 19–20 gets a translucent status bar, plus a
        // translucent navigation bar except on small screens in landscape.
        if (serviceStarted) {
            if (Pref.getInt(ctx, "statusBarVisibility", 0) == 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (tool.atLeast(21)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            } else if (tool.atLeast(19)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (!ctx.getResources().getBoolean(R.bool.is_large_screen) && (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                } else
                {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
            }
        }
    }

    @Override
    public void finish() {
        // Resets the shared statics so that the next launch starts fresh, and the transition
        // override removes the closing animation.
        shouldBeOnTop = false;
        serviceStarted = false;
        overridePendingTransition(0, 0);
        self = null;
        super.finish();
    }

    @Override
    protected void onPause() {
        sendBroadcast(new Intent(LaunchActivity.ACTION_BACKGROUND));
        super.onPause();
    }

    /**
     * Returns true only on API 23+ when both the sensor and an enrolled fingerprint are present.
     * Below that it always returns false.
     */
    boolean isSecuredLockscreenEnabled() {
        if (tool.atLeast(23)) {
            boolean sensor = isHardwareDetected(this);
            boolean fingerprintRegistered = hasEnrolledFingerprints(this);
            return sensor && fingerprintRegistered;
        }
        return false;
    }

    @TargetApi(23)
    private static FingerprintManager getFingerprintManager(Context ctx) {
        return ctx.getSystemService(FingerprintManager.class);
    }

    /**
     * Returns true if the device has enrolled fingerprints, and false without a fingerprint service.
     */
    @TargetApi(23)
    public static boolean hasEnrolledFingerprints(final Context context) {
        // The null check short-circuits, so hasEnrolledFingerprints is never called without a
        // fingerprint service.
        return getFingerprintManager(context) != null && getFingerprintManager(context).hasEnrolledFingerprints();
    }

    /**
     * Returns true if the device has a compatible fingerprint sensor, and false without a fingerprint
     * service.
     */
    @TargetApi(23)
    public static boolean isHardwareDetected(final Context context) {
        return getFingerprintManager(context) != null && getFingerprintManager(context).isHardwareDetected();
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setClass();
        isSecuredLockscreenEnabled = isSecuredLockscreenEnabled();
        String sender;
        Bundle b = getIntent().getExtras();
        // From API 11 the Bundle getter with a default is used. Older levels read the raw value
        // and fall back to "none".
        if (tool.atLeast(11)) {
            if (b == null) {
                sender = "none";
            } else {
                sender = b.getString("sender", "none");
            }
        } else {
            if (b == null) {
                sender = "none";
            } else if (b.get("sender") != null) {
                sender = (String) b.get("sender");
            } else
                sender = "none";
        }

        if ("assureLaunchActivityOnTop".equals(sender) && !shouldBeOnTop) {
            //close if is on background
            finish();
        } else { //normal service running

            shouldBeOnTop = true;
            Log.d(TAG, "oncreate: this activity should be on top");

            // This runs once. The preference is cleared after WizardActivity is disabled.
            boolean disableNoBackedActivity = Pref.getBoolean(this, "disableNoBacked",true);
            if (disableNoBackedActivity) {
                PackageManager pm = getPackageManager();
                // DONT_KILL_APP disables the component without stopping the running process.
                pm.setComponentEnabledSetting(new ComponentName(getPackageName(), "fenrelia.locker.WizardActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                Pref.set(this, "disableNoBacked", false);

            }


            // The keyguard manager is fetched only below API 13 or at 20 and above, which are
            // exactly the levels where onResume uses it.
            if (mKeyguardManager == null)
                if (!tool.atLeast(13) || tool.atLeast(20))
                    mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);


            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            setRequestedOrientation(LockScreen.getTargetOrientation(getBaseContext()));
            // DelayOnStart is stored in seconds, so a value of 3 becomes 3000 ms.
            mDelayTime = Pref.getInt(this, "DelayOnStart", 0) * 1000;
            try {
                // Without extras, the NullPointerException leaves noDelay false.
                noDelay = getIntent().getExtras().getBoolean("noDelay");
            } catch (NullPointerException e) {
            }
            Log.d(TAG, "noDelay: " + noDelay);
            if (mDelayTime != 0 && !noDelay) {

                IntentFilter intf = new IntentFilter();
                intf.addAction(Intent.ACTION_SCREEN_ON);

                registerReceiver(screenOnBr, intf);
                screenOnRegistered = true;
                mHandler.postDelayed(startService, mDelayTime);

            } else {
                mHandler.post(startService);
            }

            // Only the first live instance is kept. finish() and onDestroy clear it.
            if (self == null) {
                self = this;
            }

            // The alert repeats on each launch until KEY_UNLOCKED_ONCE is true. It fires 3000 ms
            // after the start delay (6000 ms for a 3 s delay), and only if this window still has
            // focus.
            displayUnsupportedDeviceAlert = !Pref.getBoolean(this, Pref.KEY_UNLOCKED_ONCE, false);
            if (displayUnsupportedDeviceAlert) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getWindow().getDecorView().hasWindowFocus())
                            showErrorMessage();
                    }
                }, mDelayTime + 3000);
            }
        }
    }

    protected abstract void setClass();

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if it is still registered, since it may already have
        // removed itself after the start.
        if (screenOnRegistered) {
            unregisterReceiver(screenOnBr);
            screenOnRegistered = false;
        }
        mHandler.removeCallbacks(startService);
        // self is cleared only if it points at this instance, so a different live instance stays
        // reachable.
        if (self == this)
            self = null;

        super.onDestroy();

    }

    @Override
    @TargetApi(20)
    protected void onResume() {
        Log.d(TAG, "onResume()");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onResume();
        sendBroadcast(new Intent(LaunchActivity.ACTION_FOREGROUND));
        TelephonyManager Tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int simState = Tel.getSimState();


        // When the SIM needs a PIN or PUK, the keyguard is left alone.
        if ((simState == TelephonyManager.SIM_STATE_PIN_REQUIRED)
                || (simState == TelephonyManager.SIM_STATE_PUK_REQUIRED)) {
            Log.d(TAG, "Pin request in backgroud");
        } else {
            if (!tool.atLeast(13)) {
                Log.d(TAG, "Disabling keyguard");
                KeyguardLock lock = mKeyguardManager.newKeyguardLock("SlLockscreen");
                lock.disableKeyguard();
            }

            if (tool.atLeast(20)) {
                // On API 20+ the keyguard is disabled only when it is not already locked.
                if (!mKeyguardManager.isKeyguardLocked()) {
                    Log.d(TAG, "Disabling keyguard");
                    KeyguardLock lock = mKeyguardManager.newKeyguardLock("SlLockscreen");
                    lock.disableKeyguard();
                } else {
                    Log.d(TAG, "keyguard already locked");
                }
            }
        }
        // If a delayed start is still pending but the screen is already on, the start is cancelled
        // and the activity closes.
        if (!noDelay && (mDelayTime != 0) && (!serviceStarted)) {

            // Piccolo hack; in teoria la LockScreen vera dovrebbe essere già accesa; facciamo un controllo per verificare che lo sia.
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isScreenOn;
            if (tool.atLeast(20)) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }
            if (isScreenOn) {
                mHandler.removeCallbacks(startService);
                Log.d(TAG, "Closing activity due to delay");
                finish();
                return;
            }
        }
        setStatusBarVisibility(getApplicationContext(), getWindow());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Reports error 501, then closes through closeActivity(), so shouldBeOnTop ends up false.
     */
    private void showErrorMessage() {
        Intent i = new Intent(LaunchActivity.this, ReportProblemActivity.class);
        i.putExtra("errorcode", 501);
        startActivity(i);
        shouldBeOnTop = false;
        closeActivity();
        finish();
    }


    /**
     * Left empty without calling super, so the back key does not close the activity.
     */
    @Override
    public void onBackPressed() {
    }
}
