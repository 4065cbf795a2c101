/*
 * Builds a two-page pager in code, with a blank page 0 and the inflated lock page as page 1, and
 * opens it on page 1. When scrolling settles on page 0, the unlock is recorded and the activity is
 * closed. Setup also gives the lock page's panel its overlay colour and a blurred copy of the
 * background. It then starts LockscreenService with this class, so the service can relaunch it.
 * mPager and isScrolling are static, so code outside the activity can read them.
 */
package fenrelia.locker.jOS;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import fenrelia.locker.LaunchActivity;
import fenrelia.locker.LockScreen;
import fenrelia.locker.LockscreenService;
import fenrelia.locker.preferences.Pref;

/**
 * The jOS lockscreen: a pager whose page 1 is the lock page. Sliding to the empty page 0 unlocks.
 */
public class SlideToUnlock extends LockScreen {
	/**
	 * The divisor for the blur bitmap's size: on a 1080x1920 screen the background is drawn at
	 * 135x240 and then stretched back, which smears its detail.
	 */
	static final int BLUR_SCALE = 8;

	public static ViewPager mPager;
	public static boolean isScrolling = false;

	@Override
	protected void setClass() {
		// Sets the class that is handed to LockscreenService in startService below.
		selfClass = SlideToUnlock.class;
	}

	@Override
	protected void startService() {
		final View lockPage = getLayoutInflater().inflate(R.layout.lock_page, null);
		mPager = new ViewPager(this);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's view is its own key, as returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Page 1 is always the same inflated view, so destroyItem must remove it from the
				// container before it can be added again.
				View page = position == 1 ? lockPage : new View(SlideToUnlock.this);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mPager.setCurrentItem(1);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Any state other than idle, whether dragging or settling, counts as scrolling.
				isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
				// Acts only once the pager has settled; settling on page 0 means the user slid off
				// the lock page.
				if (!isScrolling && mPager.getCurrentItem() == 0) {
					// Records that an unlock happened before the activity closes.
					Pref.set(SlideToUnlock.this, Pref.KEY_UNLOCKED_ONCE, true);
					LaunchActivity.closeActivity();
				}
			}
		});
		setContentView(mPager);

		// Looked up in lockPage itself, which works even before the pager has added the page to
		// the window.
		TranslucentRelativeLayout panel = (TranslucentRelativeLayout) lockPage.findViewById(R.id.panel);
		panel.setOverlayColor(getResources().getColor(R.color.panel_overlay));
		panel.setBlurred(blur(lockPage.getBackground()));

		// Passes the class chosen in setClass, which the service uses to relaunch this activity.
		startService(new Intent(this, LockscreenService.class).putExtra("selfClass", selfClass));
	}

	/**
	 * Draws the background at a fraction of the screen's size and scales it back up.
	 */
	private Bitmap blur(Drawable background) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Bitmap small = Bitmap.createBitmap(dm.widthPixels / BLUR_SCALE, dm.heightPixels / BLUR_SCALE, Bitmap.Config.ARGB_8888);
		// A drawable paints into its bounds, so shrinking the bounds draws the whole background
		// into the small bitmap.
		background.setBounds(0, 0, small.getWidth(), small.getHeight());
		background.draw(new Canvas(small));
		// Filtering is on, so the upscale interpolates between pixels instead of showing blocks.
		return Bitmap.createScaledBitmap(small, dm.widthPixels, dm.heightPixels, true);
	}
}
