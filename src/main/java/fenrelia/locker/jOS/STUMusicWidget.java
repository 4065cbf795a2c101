/*
 * When the music widget is enabled, showing it swaps the hosting LockScreen's large clock and date
 * for the small clock, and hiding it swaps them back. The LockScreen then refreshes its time
 * display through onTimeTick.
 */
package fenrelia.locker.jOS;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fenrelia.locker.LockScreen;
import fenrelia.locker.MusicWidget;

public class STUMusicWidget extends MusicWidget {

	public STUMusicWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public STUMusicWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public STUMusicWidget(Context context) {
		super(context);
	}

	public void toggleVisibility(boolean pVisible) {
		// mVisible is read only after the superclass call, so the swap follows the visibility that
		// call leaves.
		super.toggleVisibility(pVisible);
		if (widgetEnabled == true) {	
			// The context must be the LockScreen activity, or the cast throws ClassCastException.
			View clock = ((LockScreen)getContext()).findViewById(R.id.clock);
			View date = ((LockScreen)getContext()).findViewById(R.id.data);
			View littleClock = ((LockScreen)getContext()).findViewById(R.id.littleClock);
			
			if(clock != null && date != null && littleClock != null)
			{
				if (mVisible) {
					clock.setVisibility(INVISIBLE);
					date.setVisibility(INVISIBLE);
					littleClock.setVisibility(VISIBLE);
				} else {
					clock.setVisibility(VISIBLE);
					date.setVisibility(VISIBLE);
					littleClock.setVisibility(INVISIBLE);
				}		
				
				((LockScreen)getContext()).onTimeTick(); 
			}
		}
	}
}
