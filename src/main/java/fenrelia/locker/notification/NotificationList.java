/*
 * A vertical list with a row for each held notification, showing its title, text and an icon.
 * While attached, the list is registered in NotificationListener's shared list, and each posted or
 * removed notification rebuilds its rows. On attach it also builds rows for notifications that
 * arrived earlier.
 */
package fenrelia.locker.notification;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenrelia.locker.R;

/**
 * A row for each notification that the app's NotificationListener holds, while attached.
 */
public class NotificationList extends LinearLayout {

	/** Shows the posting app's icon instead of the notification's small icon. */
	protected boolean useAppIcon = false;

	public NotificationList(Context context) {
		super(context);
		init();
	}

	public NotificationList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public NotificationList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// Every constructor runs this, so rows always stack vertically.
		setOrientation(VERTICAL);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering before the first refresh means later changes reach this list, and the
		// refresh shows what arrived while it was detached.
		NotificationListener.lists.add(this);
		refresh();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the list on detach stops the listener from rebuilding a view that is no longer
		// shown.
		NotificationListener.lists.remove(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Rebuilds every row from scratch on each change, in the map's insertion order; an updated
	 * notification keeps its old place.
	 */
	void refresh() {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (StatusBarNotification sbn : NotificationListener.notifications.values()) {
			// Inflated with this list as parent for its layout params but not attached, so addView
			// below controls the order.
			View row = inflater.inflate(R.layout.notification_row, this, false);
			Bundle extras = sbn.getNotification().extras;
			((TextView) row.findViewById(R.id.title)).setText(extras.getCharSequence(Notification.EXTRA_TITLE));
			((TextView) row.findViewById(R.id.text)).setText(extras.getCharSequence(Notification.EXTRA_TEXT));
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			if (useAppIcon) {
				try {
					// A package the PackageManager cannot find leaves the icon without an image
					// from this code.
					icon.setImageDrawable(getContext().getPackageManager().getApplicationIcon(sbn.getPackageName()));
				} catch (PackageManager.NameNotFoundException e) {
				}
			} else {
				// Uses Notification.getSmallIcon, which exists from API 23 on.
				icon.setImageIcon(sbn.getNotification().getSmallIcon());
			}
			addView(row);
		}
	}
}
