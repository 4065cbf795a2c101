package fenrelia.locker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import fenrelia.logger.Log;

/**
 * Keeps the lockscreen coming back: it opens the lockscreen activity whenever the screen turns
 * off, and again when that activity goes to the background. The activity's class comes in the
 * start intent's "selfClass" extra.
 */
public class LockscreenService extends Service {
    private static final String TAG = "LockscreenService";
    Class<?> selfClass;

    final BroadcastReceiver relaunch = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "relaunch on " + intent.getAction());
            Intent i = new Intent(context, selfClass);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (LaunchActivity.ACTION_BACKGROUND.equals(intent.getAction()))
                i.putExtra("sender", "assureLaunchActivityOnTop");
            startActivity(i);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (selfClass == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(LaunchActivity.ACTION_BACKGROUND);
            registerReceiver(relaunch, filter);
        }
        selfClass = (Class<?>) intent.getSerializableExtra("selfClass");
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (selfClass != null)
            unregisterReceiver(relaunch);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
