/*
 * Clock is a view that inflates a clock layout with hour, AM/PM and date TextViews, styles them
 * from preferences, and rewrites their text on every system minute tick while it is attached to a
 * window. set() picks the hour pattern and locale from the ClockFormat preference, then applies
 * fonts, colour, shadow and the optional date background. refresh() formats the current time and
 * date into the three views. The three Typefaces and the changed flag are static, so every Clock
 * instance shares them and reloads them only when none is cached or changed is set. init() calls
 * set() before refresh() because refresh() reads the locale and hourformat that set() assigns.
 */
package fenrelia.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Clock extends FrameLayout {
	private static final String TAG = "Clock";

	TextView htext;
	TextView atext;
	TextView dtext;
	boolean developermode;
	Locale locale;
	/**
	 * Default pattern, replaced by set() on every call, so refresh() always sees the pattern
	 * chosen from preferences.
	 */
	String hourformat ="hh:mm";
    /**
     * Preference key for the base top margin of the date view, which init() scales by screen size.
     */
    public static final String KEY_MARGINTOP = "datemargintop";

	public Clock(Context c) {
		super(c);
		init();
	}

	public Clock(Context c, AttributeSet a) {
		super(c, a);
		init();
        // Returning false leaves the long click unconsumed. Only the two-argument constructor
        // installs this listener.
        htext.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
	}

	public void init() {
		developermode = false;
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout widget = (LinearLayout) mInflater.inflate(R.layout.clock, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		widget.setLayoutParams(lp);
		addView(widget);
		htext = ((TextView) widget.findViewById(R.id.hour));
		atext = ((TextView) widget.findViewById(R.id.ampm));
		dtext = ((TextView) widget.findViewById(R.id.date));
	    // The stored margin is scaled by the inches resource: a stored 10 gives 40 when inches >
	    // 10, 20 when inches > 7, and 10 otherwise.
	    int topmargin = Pref.getInt(getContext(), KEY_MARGINTOP, 0);
		LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams) dtext.getLayoutParams();
	    vlp.topMargin=topmargin;
        if (getResources().getInteger(R.integer.inches) > 10)
            vlp.topMargin=topmargin*4;
        else
        if (getResources().getInteger(R.integer.inches) > 7)
            vlp.topMargin=topmargin*2;
	    dtext.setLayoutParams(vlp);
		if (getResources().getBoolean(R.bool.is_large_screen)) {
			htext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 72);
			dtext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			atext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
		set();
		refresh();
	}

	@Override
	protected void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow");
		super.onAttachedToWindow();
		// The TIME_TICK receiver is registered here and unregistered in onDetachedFromWindow, so
		// the pair must stay balanced across attach and detach.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		getContext().registerReceiver(dReceiver, intentFilter);
	}

	@Override
	public void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedToWindow");
		getContext().unregisterReceiver(dReceiver);
		super.onDetachedFromWindow();
	}

	BroadcastReceiver dReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			refresh();
		}
	};

	/**
	 * Returns 0 unless the default-font branch runs, in which case it returns the result of the
	 * nested set() call made after the defaults are written.
	 */
	public int set() {
		int x = 0;
		boolean b24;
		b24= DateFormat.is24HourFormat(getContext());
	    // Mode 1 forces 12-hour time with the US locale, and mode 2 forces 24-hour time with the
	    // Italian locale. Any other value, including the missing-preference default of -1, keeps
	    // the system 24-hour setting and the default locale.
	    int mode = Pref.getInt(getContext(), "ClockFormat", -1);
	    switch (mode) {
            case 1:
                b24= false;
                locale = Locale.US;
                break;
            case 2:
                b24= true;
                locale = Locale.ITALY;
                break;
            default:
                locale = Locale.getDefault();
                break;
        }
        if (b24) {
            hourformat = "HH:mm";
        } else
            hourformat = "h:mm a";
        // Fonts are read from the preference files only when no hour font is cached or changed is
        // set. Any exception is swallowed, which leaves the fonts as they were.
        if (fontH == null || changed) {
            // Caricamento font
            try {
                fontH = tool.getFontFromFile(getContext(), Pref.KEY_CLOCKFONTH);
                fontM = tool.getFontFromFile(getContext(), Pref.KEY_CLOCKFONTM);
                fontD = tool.getFontFromFile(getContext(), Pref.KEY_CLOCKFONTD);
            } catch (Exception w) {
                w.fillInStackTrace();

            }
        }


        // When no hour font could be loaded, bundled fonts and a shadow string are stored as
        // preferences, then set() runs again to load them. The editor preview is skipped.
        if (fontH == null && !isInEditMode()) {
            // L'utente non ha alcun font personalizzato
            tool.setFont(getContext(), Pref.KEY_CLOCKFONTH, getResources().getAssets(), "robotolight.ttf");
            tool.setFont(getContext(), Pref.KEY_CLOCKFONTM, getResources().getAssets(), "robotolight.ttf");
            tool.setFont(getContext(), Pref.KEY_CLOCKFONTD, getResources().getAssets(), "roboto.ttf");
            Pref.set(getContext(), Pref.KEY_CLOCKSHADOW, "2/0/1/#33000000");
            x = set();
        } else {

            // The date and AM/PM views fall back to the hour font when no date font exists.
            if (fontD == null)
                fontD = fontH;

            atext.setTypeface(fontD);
            dtext.setTypeface(fontD);
            // When a minute font exists, htext's typeface is not set here, because refresh()
            // applies both fonts through spans.
            if (fontM == null)
                htext.setTypeface(fontH);

            // Colori
            int clockcolor = Pref.get(getContext(), Pref.KEY_CLOCKCOLOR, 0xffffffff);
            htext.setTextColor(clockcolor);
            atext.setTextColor(clockcolor);
            dtext.setTextColor(clockcolor);


            // The shadow preference is split as radius/xoffset/yoffset/color. The radius is
            // converted to pixels and capped at 25.
            String[] shadows = Pref.get(getContext(), Pref.KEY_CLOCKSHADOW, "1/0/0/#ff000000").split("/");

            // Any parse failure, such as too few fields or a bad colour, skips the shadow for all
            // three views.
            try {
                float radius = Float.parseFloat(shadows[0]);
                int radiusdp = Math.min(tool.dpToPx(radius), 25);
                int xoffset = tool.dpToPx(Integer.parseInt(shadows[1]));
                int yoffset = tool.dpToPx(Integer.parseInt(shadows[2]));
                int shadcolor = Color.parseColor(shadows[3]);
                htext.setShadowLayer(radiusdp, xoffset, yoffset, shadcolor);
                atext.setShadowLayer(radiusdp, xoffset, yoffset, shadcolor);
                dtext.setShadowLayer(radiusdp, xoffset, yoffset, shadcolor);

            } catch (Exception e) {
            }

            Boolean datebackground = Pref.getBoolean(getContext(), Pref.KEY_DATEBACKGROUND, false);
            if (datebackground) {
                int date_bg = Pref.get(getContext(), Pref.KEY_DATEBGCOLOR, 0);
                int date_color = Pref.get(getContext(), Pref.KEY_DATECOLOR, clockcolor);

                // If neither the date background nor the date colour differs from its default, a
                // semi-transparent black background with white text is used, so the background
                // stays visible.
                if (date_bg == 0 && date_color == clockcolor) {
                    date_bg = 0x88000000;
                    date_color = 0xffffffff;
                }
                dtext.setBackgroundColor(date_bg);
                dtext.setTextColor(date_color);
                // The existing params are copied so that the margin set in init() survives and
                // only the width changes. On large screens the width is 80% of the screen.
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) dtext.getLayoutParams());
                if (getResources().getBoolean(R.bool.is_large_screen))
                    par.width = (int) (0.8 * tool.getScreenWidthPixel(getContext()));
                else
                    par.width = LayoutParams.MATCH_PARENT;
                dtext.setLayoutParams(par);
            }
            // Clearing the static flag means later calls on any instance reuse the cached fonts.
            changed = false;
        }
		return x;
	}

	/**
	 * A span that draws its text with the given Typeface rather than one looked up by family name.
	 */
	public class CustomTypefaceSpan extends TypefaceSpan {

		private final Typeface newType;

		public CustomTypefaceSpan(String family, Typeface type) {
			super(family);
			newType = type;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			applyCustomTypeFace(ds, newType);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeFace(paint, newType);
		}

		private void applyCustomTypeFace(Paint paint, Typeface tf) {
			int oldStyle;
			Typeface old = paint.getTypeface();
			if (old == null) {
				oldStyle = Typeface.NORMAL;
			} else {
				oldStyle = old.getStyle();
			}

			// fake holds the styles the paint already requests but tf lacks, and those are
			// synthesised. For example, an old style of BOLD_ITALIC (3) with a tf of BOLD (1)
			// gives fake 2, so only the skew is applied.
			int fake = oldStyle & ~tf.getStyle();
			if ((fake & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fake & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(tf);
		}
	}

	public void refresh() {
		Calendar c = Calendar.getInstance();
		// In developer mode a fixed date and time replace the current time.
		if (developermode)
			c.set(2016, Calendar.MARCH, 28, 10, 9);
		// The locale's short time pattern is used only if hourformat is null.
		String hourpattern = ((SimpleDateFormat) java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale)).toPattern();
		String datepattern = ((SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, Locale.getDefault())).toPattern();
		SimpleDateFormat af;
		if (hourformat != null)
			af = new SimpleDateFormat(hourformat, locale);
		else
			af = new SimpleDateFormat(hourpattern, locale);
		String formattedaf = af.format(c.getTime());
		// Replace the dots with colons
		formattedaf = formattedaf.replaceAll("[.]", ":");
		// Keep only the letters
		atext.setText(formattedaf.replaceAll("[^A-Za-z]", ""));
		String t;
		try {
			// Keeps only the listed Unicode digit ranges, ASCII digits and colons, so "10:09 AM"
			// becomes "10:09".
			t = formattedaf.replaceAll("[^\u0966-\u096f\u06f0-\u06f9\u0660-\u06690-9:]", "");
		} catch (Exception e) {
			t = formattedaf.replaceAll("[A-Za-z]", "");
		}
		if (fontM != null) {
			Spannable s = new SpannableString(t);
			// The split falls at the first colon: for "10:09", fontH covers "10" and fontM covers
			// ":09". With no colon the index becomes 0, so fontM covers the whole string.
			int dobledot = t.indexOf(":");
			if (dobledot < 0) dobledot = 0;
			s.setSpan(new CustomTypefaceSpan("sans", fontH), 0, dobledot, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new CustomTypefaceSpan("sans", fontM), dobledot, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			htext.setText(s);
		} else {
			htext.setText(t);
		}
		// Builds the date as the weekday plus the part of the locale's long date pattern before
		// the first comma, then upper-cases it.
		SimpleDateFormat df = new SimpleDateFormat("EE " + datepattern.split(",")[0]);
		String formattedDate = df.format(c.getTime());
		dtext.setText(formattedDate.toUpperCase(Locale.getDefault()));
	}

	/**
	 * These are shared by all Clock instances. Setting changed makes the next set() reload the
	 * fonts.
	 */
	static boolean changed = false;
    static Typeface fontD;
    static Typeface fontM;
    static Typeface fontH;

}
