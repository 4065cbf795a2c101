package fenrelia.locker.jOS;

/**
 * A view inside the TranslucentRelativeLayout that fades with its scroll and takes its overlay
 * colour.
 */
public interface OverlayableView {

	void setAlpha(float alpha);

	void setOverlayColor(int color);
}
