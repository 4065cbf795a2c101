/*
 * Preference keys and typed read and write helpers over the default SharedPreferences. Reads
 * return the given default when a key is absent. Writes commit at once, so a read that follows
 * sees the new value.
 */
package fenrelia.locker.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class Pref {

    /**
     * Set to true when the user slides the jOS lockscreen to its unlock page.
     */
    public static final String KEY_UNLOCKED_ONCE = "unlockedOnce";
    public static final String KEY_CLOCKFONTH = "clockFontH";
    public static final String KEY_CLOCKFONTM = "clockFontM";
    public static final String KEY_CLOCKFONTD = "clockFontD";
    public static final String KEY_CLOCKSHADOW = "clockShadow";
    public static final String KEY_CLOCKCOLOR = "clockColor";
    public static final String KEY_DATEBACKGROUND = "dateBackground";
    public static final String KEY_DATEBGCOLOR = "dateBackgroundColor";
    public static final String KEY_DATECOLOR = "dateColor";
    public static final String KEY_MUSICWIDGET = "musicWidget";

    private static SharedPreferences prefs(Context ctx) {
        // Each call fetches the default preferences for the given context instead of caching them.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static int getInt(Context ctx, String key, int defValue) {
        return prefs(ctx).getInt(key, defValue);
    }

    /**
     * Same as getInt; the type of the default value picks between this overload and the String
     * one.
     */
    public static int get(Context ctx, String key, int defValue) {
        return getInt(ctx, key, defValue);
    }

    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return prefs(ctx).getBoolean(key, defValue);
    }

    public static String get(Context ctx, String key, String defValue) {
        return prefs(ctx).getString(key, defValue);
    }

    public static void set(Context ctx, String key, boolean value) {
        // commit writes synchronously and blocks until the value is stored, unlike apply.
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static void set(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }
}
