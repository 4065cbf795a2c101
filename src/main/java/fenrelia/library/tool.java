/*
 * Static helpers for API-level checks, dp-to-pixel conversion, screen size, and fonts. A bundled
 * font is copied into app storage, its path is saved under a preference key, and the font is later
 * loaded from that path, so setFont must run for a key before getFontFromFile can return a
 * Typeface for it.
 */
package fenrelia.library;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

public class tool {
    private static final String TAG = "tool";

    /**
     * True when the device's SDK level is the given level or higher; for example, atLeast(23) on
     * an API 26 device is true.
     */
    public static boolean atLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    /**
     * Uses the system display's density, so it needs no context.
     */
    public static int dpToPx(float dp) {
        // Rounds to the nearest whole pixel: 3 dp at density 1.5 is 4.5, which rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidthPixel(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Copies the font asset into the app's files and stores that file's path under key.
     */
    public static void setFont(Context ctx, String key, AssetManager assets, String asset) {
        // The copy keeps the asset's name inside the files directory and overwrites any earlier
        // copy under that name.
        File font = new File(ctx.getFilesDir(), asset);
        try (InputStream in = assets.open(asset); OutputStream out = new FileOutputStream(font)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the asset, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Reached only after the whole asset is written, so an IOException leaves the stored
            // path as it was.
            Pref.set(ctx, key, font.getPath());
        } catch (IOException e) {
            Log.w(TAG, "setFont " + asset + ": " + e);
        }
    }

    /**
     * Returns the font whose file is stored under key, or null when none is stored.
     */
    public static Typeface getFontFromFile(Context ctx, String key) {
        String path = Pref.get(ctx, key, (String) null);
        // Returns null when the key was never stored, for example when setFont failed for every
        // attempt.
        return path == null ? null : Typeface.createFromFile(path);
    }

    public static class SimpleDisplayMetric {
        private final Context ctx;
        public int realHeight;

        public SimpleDisplayMetric(Context ctx) {
            this.ctx = ctx;
            refresh();
        }

        public void refresh() {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
            // getRealMetrics measures the whole display, including areas under system bars; after
            // a rotation, realHeight keeps the old value until refresh is called again.
            realHeight = dm.heightPixels;
        }
    }
}
