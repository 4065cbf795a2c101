/*
 * Keeps the device's current notifications in a static map keyed by notification key. After each
 * post or removal, it rebuilds every attached NotificationList. Both collections are static, so
 * the lists and the service share them within the process.
 */
package fenrelia.locker.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Receives the device's notifications and keeps them, by key, for the attached NotificationLists.
 */
public class NotificationListener extends NotificationListenerService {

    /**
     * Keyed by StatusBarNotification key, so reposting the same notification replaces its entry in
     * place and keeps its position.
     */
    static final LinkedHashMap<String, StatusBarNotification> notifications = new LinkedHashMap<String, StatusBarNotification>();
    /**
     * Filled and emptied by NotificationList as it attaches and detaches.
     */
    static final ArrayList<NotificationList> lists = new ArrayList<NotificationList>();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        notifications.put(sbn.getKey(), sbn);
        refreshLists();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        notifications.remove(sbn.getKey());
        refreshLists();
    }

    private static void refreshLists() {
        // Runs in the callback itself, so lists change as soon as the callback returns.
        for (NotificationList list : lists)
            list.refresh();
    }
}
