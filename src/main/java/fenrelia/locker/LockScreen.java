/*
 * Base for lockscreen theme activities, which choose their orientation from a screen-size resource
 * and refresh their clock on each time tick.
 */
package fenrelia.locker;

import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * A lockscreen theme's activity.
 */
public abstract class LockScreen extends LaunchActivity {

    /**
     * Portrait, except on large screens, which may turn.
     */
    public static int getTargetOrientation(Context ctx) {
        if (ctx.getResources().getBoolean(R.bool.is_large_screen))
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void onTimeTick() {
        // A theme's layout may have no clock view, in which case the tick does nothing.
        Clock clock = (Clock) findViewById(R.id.clock);
        if (clock != null)
            clock.refresh();
    }
}
