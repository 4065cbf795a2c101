/*
 * Shows the playing track and artist from music player broadcasts. The receiver is registered when
 * the view is attached to a window and removed when it is detached, so the view only listens while
 * it is on screen.
 */
package fenrelia.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import fenrelia.locker.preferences.Pref;

/**
 * Shows the track that a music player is playing, from the standard music broadcasts. It is
 * hidden while nothing plays.
 */
public class MusicWidget extends TextView {

	protected boolean widgetEnabled;
	protected boolean mVisible;

	public MusicWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MusicWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MusicWidget(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Defaults to enabled when the setting was never stored. Every constructor runs init, so
		// each widget starts out GONE.
		widgetEnabled = Pref.getBoolean(getContext(), Pref.KEY_MUSICWIDGET, true);
		setVisibility(GONE);
	}

	final BroadcastReceiver musicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// An intent without the playing extra counts as stopped. The text changes only while
			// playing, so the last track stays in the hidden view. Track "Song" by artist "Band"
			// reads "Song - Band".
			boolean playing = i.getBooleanExtra("playing", false);
			if (playing)
				setText(i.getStringExtra("track") + " - " + i.getStringExtra("artist"));
			toggleVisibility(playing);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter("com.android.music.metachanged");
		filter.addAction("com.android.music.playstatechanged");
		getContext().registerReceiver(musicReceiver, filter);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pairs with the registration in onAttachedToWindow; unregistering a receiver that was
		// never registered throws.
		getContext().unregisterReceiver(musicReceiver);
		super.onDetachedFromWindow();
	}

	public void toggleVisibility(boolean pVisible) {
		mVisible = pVisible;
		// GONE rather than INVISIBLE, so the widget takes no space while hidden; mVisible keeps
		// the last state set here.
		setVisibility(pVisible ? VISIBLE : GONE);
	}
}
