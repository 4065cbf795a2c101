/*
 * Robolectric tests for Clock. They cover the defaults it writes on first creation, time and date
 * text under each "ClockFormat" value, the date background option, and a malformed shadow setting.
 * Fonts are cached in static Clock fields, so each test clears them first.
 */
package fenrelia.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // The font fields are static, so without this reset a font loaded in an earlier test would
        // carry over.
        Clock.fontH = Clock.fontM = Clock.fontD = null;
    }

    static String text(Clock clock, int id) {
        return ((TextView) clock.findViewById(id)).getText().toString();
    }

    static String now(String pattern, Locale locale) {
        // Formats the current time with the same pattern the clock is expected to use, so each
        // assertion compares like with like.
        return new SimpleDateFormat(pattern, locale).format(Calendar.getInstance().getTime());
    }

    void setFormat(int format) {
        // Written straight under "ClockFormat", as an int that the clock reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ClockFormat", format).commit();
    }

    @Test
    public void defaultFormatAndFonts() {
        Clock clock = new Clock(app);
        // A first Clock with no stored settings writes the default shadow string.
        assertEquals("2/0/1/#33000000", Pref.get(app, Pref.KEY_CLOCKSHADOW, ""));
        // The font copies must exist and be non-empty, which shows the assets were copied to
        // files.
        assertTrue(new File(Pref.get(app, Pref.KEY_CLOCKFONTH, "")).length() > 0);
        assertTrue(new File(Pref.get(app, Pref.KEY_CLOCKFONTD, "")).length() > 0);
        assertNotNull(Clock.fontM);
        TextView hour = clock.findViewById(R.id.hour);
        // The shadow radius is 2 dp passed through tool.dpToPx.
        assertEquals(tool.dpToPx(2), hour.getShadowRadius(), 0.01);
        assertEquals(now("h:mm", Locale.getDefault()), text(clock, R.id.hour));
        assertEquals(now("a", Locale.getDefault()), text(clock, R.id.ampm));
        // With no format stored, the date text is upper-cased.
        assertEquals(now("EE MMMM d", Locale.getDefault()).toUpperCase(), text(clock, R.id.date));
    }

    @Test
    public void clockFormats() {
        setFormat(1);
        Clock clock = new Clock(app);
        // Format 1 gives a 12-hour clock with an AM/PM field in US form.
        assertEquals(now("h:mm", Locale.US), text(clock, R.id.hour));
        assertEquals(now("a", Locale.US), text(clock, R.id.ampm));

        setFormat(2);
        clock = new Clock(app);
        assertEquals(now("HH:mm", Locale.ITALY), text(clock, R.id.hour));
        // Format 2 gives a 24-hour clock and leaves the AM/PM field empty.
        assertEquals("", text(clock, R.id.ampm));
    }

    @Test
    public void dateBackground() {
        Pref.set(app, Pref.KEY_DATEBACKGROUND, true);
        // The margin is stored as 10 and read back as 10, so the clock applies it as pixels
        // without dp conversion.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(Clock.KEY_MARGINTOP, 10).commit();
        TextView date = new Clock(app).findViewById(R.id.date);
        // With the date background on, the date gets this background colour and white text.
        assertEquals(0x88000000, ((ColorDrawable) date.getBackground()).getColor());
        assertEquals(0xffffffff, date.getCurrentTextColor());
        assertEquals(10, ((LinearLayout.LayoutParams) date.getLayoutParams()).topMargin);
    }

    @Test
    public void malformedShadowIsLeftAsIs() {
        // Creates a Clock once so its defaults are written before the shadow setting is
        // overwritten.
        new Clock(app);
        Pref.set(app, Pref.KEY_CLOCKSHADOW, "2/0");
        Clock clock = new Clock(app);
        // A malformed shadow value is neither replaced nor repaired, and no shadow is drawn.
        assertEquals("2/0", Pref.get(app, Pref.KEY_CLOCKSHADOW, ""));
        assertEquals(0, ((TextView) clock.findViewById(R.id.hour)).getShadowRadius(), 0.01);
    }
}
