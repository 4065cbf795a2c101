/*
 * Notification list that differs from its base only by turning on app icons before the base
 * initialisation runs.
 */
package fenrelia.locker.jOS;

import android.content.Context;
import android.util.AttributeSet;

import fenrelia.locker.notification.NotificationList;

public class STUNotificationList extends NotificationList {

	public STUNotificationList(Context context) {
		super(context);
	}

	public STUNotificationList(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public STUNotificationList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init()
	{
		// Set before super.init() so the base setup already sees the flag.
		useAppIcon = true;
		super.init();
	}

}
