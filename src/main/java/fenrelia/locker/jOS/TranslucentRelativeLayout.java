/*
 * Draws a panel from the matching screen region of a blurred bitmap under a coloured overlay, and
 * opens or closes it by scrolling its parent view vertically between minScroll (closed) and
 * MAX_SCROLL (open). The touch listener scrolls the parent directly while the finger drags
 * vertically, and on release it calls open or close. Those methods animate with a Scroller driven
 * by a self-reposting Runnable. Each scrollParentTo call fades the cached OverlayableView
 * descendants by how far the panel is from closed. getParent() can still be null while a
 * constructor runs, so each user resolves mParent lazily.
 */
package fenrelia.locker.jOS;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import fenrelia.library.tool;
import fenrelia.logger.Log;

import java.util.ArrayList;

/**
 * Translucent panel drawn over a blurred bitmap, which the user can drag
 * open and closed by scrolling its parent view.
 */
@SuppressLint("ClickableViewAccessibility")
public class TranslucentRelativeLayout extends RelativeLayout{
	static final String TAG = "TranslucentRelativeLayout";
	/**
	 * Height of the strip left visible when closed; the dots are centred vertically inside it.
	 */
	public final static int HEIGHT_OUT_AREA = tool.dpToPx(48);
	static final int DOTS_RADIUS = tool.dpToPx(3);
	/**
	 * Parent scroll Y when fully open; scroll positions run from the negative minScroll up to
	 * this.
	 */
	static final int MAX_SCROLL = 0;
	static final int DEFAULT_DURATION = 400;

	Rect area;
	Rect cut;
	Scroller mScroller;
	Paint alpha;
	Paint buttonpaint;
	int centerDotsX;
	int centerDotsY;	
	ArrayList<OverlayableView> overlayableViewChilds = new ArrayList<OverlayableView>();
	private View mParent;
	private tool.SimpleDisplayMetric sdm;
	private int mWidth;
	private int mHeight;
	/**
	 * For example, height 600, HEIGHT_OUT_AREA 96 and no padding give -(600-96) = -504.
	 */
	private int minScroll;
	private int mPaddigBottom = 0;
	Paint overlay;
	protected Bitmap blurred;
	int mScreenHeight;


	public OnTouchListener otl=new OnTouchListener() {
		static final String TAG = "OnTouchListener";

		float motionInitialX, motionInitialY, dx, dy, x, y;
		int scrollDeltaY, newy;

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			// Drags count only on pager page 1 and only while no open/close animation or pager
			// scroll runs; returning false leaves the event to other handlers.
			int currentPage = SlideToUnlock.mPager.getCurrentItem();
			if (currentPage != 1 || mIsRunning || SlideToUnlock.isScrolling) return false;
			
			x = event.getRawX();
			y = event.getRawY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				motionInitialX = event.getRawX();
				motionInitialY = event.getRawY();
				// Example: scrollY -504, mScreenHeight 1920, mHeight 600 and a touch at y 1850
				// give |1920-(1850+600-504)| = 26.
				scrollDeltaY = Math.abs(mScreenHeight - ((int)y + mHeight + mParent.getScrollY()));
				Log.d(TAG,"scrollDeltaY "+scrollDeltaY);
				handled = true;
				break;

			case MotionEvent.ACTION_MOVE:
				dx = x - motionInitialX;
				dy = y - motionInitialY;
				// Continuing the example, at y 1850 this is 1920-600-1850+26 = -504, the current
				// scroll, and at y 1750 it is -404. Each pixel the finger moves up raises it by
				// one, and it is clamped to [minScroll, 0].
				int proposedY = mScreenHeight-mHeight - (int)y + scrollDeltaY;
				newy = Math.min(MAX_SCROLL, Math.max(minScroll,proposedY));
				Log.d(TAG,"proposedY: "+proposedY+ " newy:" + newy);

				handled = true;


				// Mostly horizontal moves are consumed but never scroll the panel.
				if (Math.abs(dx) > Math.abs(dy)) {
					// left or right
					Log.v(TAG, "ACTION_MOVE: left or right");
				} else {
					// top or down
					Log.v(TAG, "ACTION_MOVE: scrolling");
					scrollParentTo(0,newy);
				}
				break;
			case MotionEvent.ACTION_UP:
				dx = x - motionInitialX;
				dy = y - motionInitialY;
				// 100 ms plus one per pixel dragged, capped at 400: a 150 px drag gives 250 ms.
				int duration = (int) Math.min(DEFAULT_DURATION,
						(100+Math.abs(dy)));

				handled = true;

				if (Math.abs(dx) > Math.abs(dy)) {
					// left or right
					Log.w(TAG, "ACTION_UP: left or right");
				}

				// Any net downward drag closes; a zero or upward one, including a plain tap,
				// opens.
				if (dy > 0) {
					Log.d(TAG, "ACTION_UP: "+dy+" close()");
					close(duration);
				} else {
					Log.d(TAG, "ACTION_UP: "+dy+" open()");
					open(duration);

				}
				break;     

			default:
				break;
			}

			return handled;
		}
	};

	public TranslucentRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public TranslucentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public TranslucentRelativeLayout(Context context) {
		super(context);

		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		minScroll = -(mHeight - HEIGHT_OUT_AREA)+mPaddigBottom;
		sdm.refresh();
		mScreenHeight = sdm.realHeight;
		centerDotsX = mWidth/2;
		centerDotsY= HEIGHT_OUT_AREA/2;
		// Every size change leaves the panel closed.
		scrollParentTo(0, minScroll);
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(TAG,"Width: "+mWidth +" heigth: "+mHeight);
	}
	@SuppressLint("NewApi") private void init() {
		if(tool.atLeast(11)) {
			setLayerType(View.LAYER_TYPE_NONE, null);
		}
		sdm = new tool.SimpleDisplayMetric(getContext());
		setOnTouchListener(otl);
		setWillNotDraw(false);
		if (mParent == null) {
			mParent = (View)getParent();
		}
		area = new Rect();
		cut = new Rect();
		alpha = new Paint();

		initPaint();

		mScroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
	}

	/**
	 * Grows both this view and its parent by the padding; the casts require FrameLayout params
	 * here and RelativeLayout params on the parent. mPaddigBottom enters minScroll only in
	 * onSizeChanged.
	 */
	void setPaddingBottom(int paddingBottom) {
		Log.d(TAG,"Padding Bottom = "+paddingBottom);
		mPaddigBottom = paddingBottom;
		if(paddingBottom != 0)
		{ 
			if (mParent == null) {
				mParent = (View)getParent();
			}
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
			lp.height += paddingBottom;
			setLayoutParams(lp);
			LayoutParams lpp = (RelativeLayout.LayoutParams)mParent.getLayoutParams();
			lpp.height += paddingBottom;
			mParent.setLayoutParams(lpp);
			scrollParentTo(0, minScroll);
			invalidate();
		}
	}

	public Bitmap getBlurred() {
		return blurred;
	}


	public void setBlurred(Bitmap blur) {
		blurred = blur;

		// postInvalidate, unlike invalidate, may be called from a non-UI thread.
		postInvalidate();
	}
	@SuppressLint("NewApi") void initPaint() {
		overlay = new Paint();
		overlay.setStyle(Paint.Style.FILL);
		overlay.setColor(Color.WHITE);
		buttonpaint = new Paint();
		buttonpaint.setColor(0x55ffffff);
		if(tool.atLeast(11))	{
			// OVERLAY blending is only set on API 11 and above; older versions draw plain
			// translucent white.
			buttonpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		}


	}

	@Override
	protected void onDraw(Canvas canvas) {
		// When closed, y is |minScroll|, so area shrinks to the visible strip's height.
		int y = Math.abs(mParent.getScrollY()) ;
		
		area.set(0,0, mWidth,mHeight-y);
		// cut is this view's on-screen rectangle, used as the source rectangle within blurred, so
		// the bitmap is read in screen coordinates.
		getGlobalVisibleRect(cut);

		if(blurred != null) {
			canvas.drawBitmap(blurred, cut, area, alpha);
			drawDots(canvas);
			// The overlay is painted over the dots, so the dots show only through the overlay's
			// transparency.
			canvas.drawRect(area, overlay);
		}
		else {
			Log.w(TAG, "Blur is null!");
		}
	}

	private void drawDots(Canvas canvas) {
		// Three dots spaced three radii apart, centred horizontally in the top strip.
		canvas.drawCircle(centerDotsX	 , centerDotsY, DOTS_RADIUS, buttonpaint);
		canvas.drawCircle(centerDotsX + 3*DOTS_RADIUS, centerDotsY, DOTS_RADIUS, buttonpaint);
		canvas.drawCircle(centerDotsX - 3*DOTS_RADIUS, centerDotsY, DOTS_RADIUS, buttonpaint);
		
	}

	public void setInnerAlpha(float alpha) {

		setInnerAlpha(this,alpha);
	}

	@SuppressLint("NewApi") private void setInnerAlpha(ViewGroup layout, float falpha)
	{
		generateChildsCache(layout);
		for(OverlayableView child : overlayableViewChilds)
		{
			child.setAlpha(falpha);
		}
	}

	public void setOverlayColor(int color) {

		overlay.setColor(color);
		int falpha = Color.alpha(color);
		Log.d(TAG,"OverlayColor"+Integer.toHexString(color)+"falpha value"+Integer.toHexString(falpha));
		// Dots fade twice as fast as the overlay darkens: overlay alpha 64 gives 127, and 128 or
		// more gives 0.
		buttonpaint.setAlpha(Math.max(0,255-falpha*2));
		setInnerOverlayColor(this, color);
		invalidate();
	}
	private void setInnerOverlayColor(ViewGroup layout, int color) {
		generateChildsCache(layout);
		for(OverlayableView child : overlayableViewChilds)
		{
			child.setOverlayColor(color);
		}
	}

	/**
	 * Generate a cache for each "clipped" views ... (without need to call findviewbyid/or parsing xml tree every frame)
	 */
	private void generateChildsCache(ViewGroup layout) {
		// The panel is scanned only while the cache is empty, so views added later are not picked
		// up. Any ViewGroup is recursed into rather than added, and each nested group is scanned.
		if (layout != this || overlayableViewChilds.isEmpty()) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child instanceof ViewGroup) {
					generateChildsCache((ViewGroup) child);
				} else if (child instanceof OverlayableView) {
					overlayableViewChilds.add((OverlayableView) child);
				}
			}
		}
	}



	public void open() {
		open(DEFAULT_DURATION);
	}

	public void close() {
		close(DEFAULT_DURATION);
	}

	/**
	 * True from the first animation frame until the Scroller finishes; while true, open/close only
	 * log and touches are ignored.
	 */
	private boolean mIsRunning = false;
	public void open(int duration) {
		if (mIsRunning) 
		{
			Log.w(TAG,"open() is yet running!");
		}
		else {
			if (mParent == null) {
				mParent = (View)getParent();
			}
			int dy = MAX_SCROLL - mParent.getScrollY();
			Log.d(TAG, "open(): dy " + dy);

			// A zero distance means the panel is already at the target, so no animation is posted.
			if (dy != 0) {
				mScroller.startScroll(0, mParent.getScrollY(),
						0, dy, duration);

				post(new Runnable(){
					@Override
					public void run() {
						mIsRunning  = true;
						// The Runnable reposts itself each frame until computeScrollOffset reports
						// completion, and it applies the final position on that last run too.
						boolean more = mScroller.computeScrollOffset();
						if (more) {
							post(this);
						} else {
							mIsRunning = false;
						}
						scrollParentTo(0, mScroller.getCurrY());
					}
				});
			}
		}
	}

	public void close(int duration) {
		if (mIsRunning) 
		{
			Log.w(TAG,"close() is yet running!");
		}
		else {
			if (mParent == null) {
				mParent = (View)getParent();
			}
			// Unlike open, close replaces a non-positive duration with the default.
			if (duration <= 0) {
				duration = DEFAULT_DURATION;
			}

			int dy = minScroll - mParent.getScrollY();
			Log.d(TAG, "close(): dy " + dy);

			if (dy != 0) {
				mScroller.startScroll(0, mParent.getScrollY(),
						0, dy, duration);

				post(new Runnable(){
					@Override
					public void run() {
						mIsRunning  = true;
						boolean more = mScroller.computeScrollOffset();
						if (more) {
							post(this);
						} else {
							mIsRunning = false;
						}
						scrollParentTo(0, mScroller.getCurrY());
					}
				});
			}
		}
	}

	/**
	 * Moves the parent relatively without updating child alpha or redrawing, unlike
	 * scrollParentTo.
	 */
	public void scrollParentByDiff(int dx, int dy)
	{
		if (mParent == null) {
			mParent = (View)getParent();
		}
		mParent.scrollBy(dx, dy);
	}

	@SuppressLint("NewApi") public void scrollParentTo(int x, int y)
	{
		if (mParent == null) {
			mParent = (View)getParent();
		}
		mParent.scrollTo(0, y);
		// Square of the fraction opened: 0 at minScroll, 1 at 0. With minScroll -504, y -252 gives
		// 0.25.
		float delta = (float) Math.abs(Math.pow((minScroll - y),2)/Math.pow((minScroll),2));
		setInnerAlpha(delta);
		// Only the visible panel rectangle computed in the last onDraw is redrawn.
		invalidate(area);
	}

	public boolean isOpen() {
		if (mParent == null) {
			mParent = (View)getParent();
		}
		// Any position other than fully closed, including part-way, counts as open.
		return mParent.getScrollY() != minScroll;
	}
}
