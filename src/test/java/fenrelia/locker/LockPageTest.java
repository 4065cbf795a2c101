/*
 * Robolectric tests of the started jOS lockscreen's parts. They check that music playback swaps
 * the large clocks for a small one and that turning the music widget off leaves the clocks alone.
 * They also check that notification rows follow posts, updates and removals, that the panel opens
 * and closes by dragging, and that the overlay colour reaches nested text views.
 */
package fenrelia.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fenrelia.locker.jOS.OverlayableTextView;
import fenrelia.locker.jOS.SlideToUnlock;
import fenrelia.locker.jOS.TranslucentRelativeLayout;
import fenrelia.locker.notification.NotificationList;
import fenrelia.locker.notification.NotificationListener;
import fenrelia.locker.preferences.Pref;

/** The parts of the started jOS lock page. */
@RunWith(RobolectricTestRunner.class)
public class LockPageTest {
    Application app;
    SlideToUnlock lock;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    void startLock() {
        // setup takes the activity through create, start and resume, so its views and receivers
        // are live.
        lock = Robolectric.buildActivity(SlideToUnlock.class).setup().get();
    }

    void play(boolean playing) {
        // Sent as a playstatechanged broadcast carrying the same extras a player would send.
        app.sendBroadcast(new Intent("com.android.music.playstatechanged")
                .putExtra("track", "Song").putExtra("artist", "Band").putExtra("playing", playing));
        // Broadcasts are delivered on the main looper, so it must run before the views change.
        ShadowLooper.idleMainLooper();
    }

    int visibility(int id) {
        return lock.findViewById(id).getVisibility();
    }

    @Test
    public void musicSwapsClocks() {
        startLock();
        play(true);
        assertEquals(View.VISIBLE, visibility(R.id.music));
        assertEquals("Song - Band", ((TextView) lock.findViewById(R.id.music)).getText().toString());
        // Invisible rather than gone, so the hidden clock and data views keep their space.
        assertEquals(View.INVISIBLE, visibility(R.id.clock));
        assertEquals(View.INVISIBLE, visibility(R.id.data));
        assertEquals(View.VISIBLE, visibility(R.id.littleClock));

        play(false);
        assertEquals(View.GONE, visibility(R.id.music));
        assertEquals(View.VISIBLE, visibility(R.id.clock));
        assertEquals(View.VISIBLE, visibility(R.id.data));
        assertEquals(View.INVISIBLE, visibility(R.id.littleClock));
    }

    @Test
    public void disabledMusicWidgetLeavesClocks() {
        // Stored before the lockscreen starts, so the widget reads the disabled setting when it is
        // created.
        Pref.set(app, Pref.KEY_MUSICWIDGET, false);
        startLock();
        play(true);
        assertEquals(View.VISIBLE, visibility(R.id.clock));
        assertEquals(View.INVISIBLE, visibility(R.id.littleClock));
    }

    StatusBarNotification notification(int id, String title, String text) {
        Notification n = new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).build();
        // Every field except id is fixed, so equal ids give equal notification keys.
        return new StatusBarNotification(POSTER, POSTER, id, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, 0);
    }

    String row(NotificationList list, int index, int id) {
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    static final String POSTER = "com.example.mail";

    @Test
    public void notificationsListed() {
        Drawable posterIcon = new ColorDrawable(Color.RED);
        // The shadow package manager returns this drawable as the poster's app icon.
        shadowOf(app.getPackageManager()).setApplicationIcon(POSTER, posterIcon);
        startLock();
        // The listener's callbacks update the shared map and refresh attached lists synchronously,
        // so no looper run is needed.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(notification(1, "Mail", "Hello"));
        listener.onNotificationPosted(notification(2, "Chat", "Hi"));
        NotificationList list = lock.findViewById(R.id.notificationList);
        assertEquals(2, list.getChildCount());
        assertEquals("Mail", row(list, 0, R.id.title));
        assertEquals("Hi", row(list, 1, R.id.text));
        // Passes only when the lock page's list shows app icons instead of small icons.
        assertSame(posterIcon, ((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable());

        listener.onNotificationPosted(notification(1, "Mail", "Again"));
        assertEquals(2, list.getChildCount());
        // Reposting id 1 replaces the first row's text, and the row count stays 2.
        assertEquals("Again", row(list, 0, R.id.text));

        // Fresh objects with the same ids have the same keys, so removal finds the stored entries.
        listener.onNotificationRemoved(notification(2, "Chat", "Hi"));
        listener.onNotificationRemoved(notification(1, "Mail", "Again"));
        assertEquals(0, list.getChildCount());
    }

    void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends a single event at the view's horizontal centre with the given y, through the
        // normal dispatch path.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
    }

    /** Runs the panel's animation, a step every 16 ms. */
    static void animate() {
        // At most 100 steps, or 1.6 s of clock time, and stops as soon as the main looper has
        // nothing queued.
        for (int step = 0; step < 100 && !ShadowLooper.shadowMainLooper().isIdle(); step++) {
            // Under Robolectric this advances the clock without real waiting, so delayed animation
            // frames become due.
            SystemClock.sleep(16);
            ShadowLooper.shadowMainLooper().runOneTask();
        }
    }

    @Test
    public void panelOpensAndCloses() {
        startLock();
        TranslucentRelativeLayout panel = lock.findViewById(R.id.panel);
        OverlayableTextView header = lock.findViewById(R.id.header);
        View parent = (View) panel.getParent();
        // With the panel closed, only a strip of HEIGHT_OUT_AREA pixels shows. For a 100-pixel
        // strip on a 600-pixel panel, minScroll is 100 - 600 = -500.
        int minScroll = TranslucentRelativeLayout.HEIGHT_OUT_AREA - panel.getHeight();
        assertEquals(minScroll, parent.getScrollY());
        assertFalse(panel.isOpen());
        // The blurred bitmap is stretched back to the full screen width.
        assertEquals(lock.getWindow().getDecorView().getWidth(), panel.getBlurred().getWidth());
        // A closed panel's header is fully transparent.
        assertEquals(0, header.getAlpha(), 0.001);
        assertEquals(new PorterDuffColorFilter(app.getResources().getColor(R.color.panel_overlay), PorterDuff.Mode.OVERLAY),
                header.getPaint().getColorFilter());

        int[] onScreen = new int[2];
        panel.getLocationOnScreen(onScreen);
        // Touches the middle of the visible strip, where a drag grabs the panel.
        float handle = onScreen[1] + TranslucentRelativeLayout.HEIGHT_OUT_AREA / 2f;
        touch(panel, MotionEvent.ACTION_DOWN, handle);
        touch(panel, MotionEvent.ACTION_MOVE, handle - 100);
        // Dragging up 100 pixels raises the scroll by 100: with minScroll -500, the scroll goes
        // from -500 to -400.
        assertEquals(minScroll + 100, parent.getScrollY());
        float open = (float) (minScroll - parent.getScrollY()) / minScroll;
        // Alpha grows with the square of the open fraction: (-500 - -400) / -500 = 0.2 gives 0.04.
        assertEquals(open * open, header.getAlpha(), 0.001);
        touch(panel, MotionEvent.ACTION_UP, handle - 100);
        // After release, the panel settles fully open, at scroll 0 with the header opaque.
        animate();
        assertEquals(0, parent.getScrollY());
        assertTrue(panel.isOpen());
        assertEquals(1, header.getAlpha(), 0.001);

        // Reread, since opening moved the panel on screen and the handle with it.
        panel.getLocationOnScreen(onScreen);
        handle = onScreen[1] + TranslucentRelativeLayout.HEIGHT_OUT_AREA / 2f;
        touch(panel, MotionEvent.ACTION_DOWN, handle);
        // Dragging down from the open position, then releasing, settles the panel back to closed.
        touch(panel, MotionEvent.ACTION_MOVE, handle + 100);
        touch(panel, MotionEvent.ACTION_UP, handle + 100);
        animate();
        assertEquals(minScroll, parent.getScrollY());
        assertFalse(panel.isOpen());
    }

    /**
     * Each text view sits one group down inside the panel, so this checks that setOverlayColor
     * reaches into child groups.
     */
    @Test
    public void overlayReachesEachNestedGroup() {
        TranslucentRelativeLayout panel = new TranslucentRelativeLayout(app);
        OverlayableTextView[] texts = new OverlayableTextView[2];
        for (int i = 0; i < texts.length; i++) {
            LinearLayout group = new LinearLayout(app);
            texts[i] = new OverlayableTextView(app, null);
            group.addView(texts[i]);
            panel.addView(group);
        }
        panel.setOverlayColor(Color.RED);
        for (OverlayableTextView text : texts)
            assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.OVERLAY), text.getPaint().getColorFilter());
    }
}
