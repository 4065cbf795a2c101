package fenrelia.locker.jOS;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text blends with the panel's overlay colour in OVERLAY mode, like its dots.
 */
public class OverlayableTextView extends TextView implements OverlayableView {

	public OverlayableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOverlayColor(int color) {
		getPaint().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY));
		invalidate();
	}
}
