/*
 * Keeps a shared, insertion-ordered map of active notifications by key. Posts and removals from
 * the system update the map, and each change is broadcast as a small intent. On connect, it
 * replays notifications already active through the same posting path. A receiver registered for
 * the service's lifetime handles requests to cancel one notification, cancel all of them, or
 * resend the whole list.
 */
package com.jalrilio.door.lock.services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.jalrilio.door.lock.lockscreen.NotificationView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mirrors the posted notifications into _notifications and announces each change to
 * NotificationView; carries out its CLEAR, CLEAR_ALL and SHOW_ALL requests. All broadcasts stay in
 * this app's package.
 */
public class NotificationsListenerService extends NotificationListenerService {
    // The notifications shown now, by key, oldest first.
    public static final Map<String, NotificationView.NTBean> _notifications = new LinkedHashMap<>();

    /**
     * Registered in onCreate and unregistered in onDestroy, so requests are only handled while the
     * service exists.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NotificationView.ACTION_NOTIFICATION_CLEAR.equals(action)) {
                // The key must come in the "notification_KEY" extra, the same extra announce
                // writes.
                cancelNotification(intent.getStringExtra("notification_KEY"));
            } else if (NotificationView.ACTION_NOTIFICATION_CLEAR_ALL.equals(action)) {
                cancelAllNotifications();
            } else if (NotificationView.ACTION_NOTIFICATION_SHOW_ALL.equals(action)) {
                // UPDATE goes out first, then one ADD per notification in map order, oldest first.
                send(new Intent(NotificationView.ACTION_NOTIFICATION_UPDATE));
                // Iterating over a copy keeps the loop independent of later changes to the shared
                // map.
                for (NotificationView.NTBean bean : new ArrayList<>(_notifications.values())) {
                    send(announce(NotificationView.ACTION_NOTIFICATION_ADD, bean));
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(NotificationView.ACTION_NOTIFICATION_CLEAR);
        filter.addAction(NotificationView.ACTION_NOTIFICATION_CLEAR_ALL);
        filter.addAction(NotificationView.ACTION_NOTIFICATION_SHOW_ALL);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        // Notifications posted before the listener connected are fed through onNotificationPosted,
        // so the map starts complete.
        for (StatusBarNotification sbn : getActiveNotifications()) {
            onNotificationPosted(sbn);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        NotificationView.NTBean bean = new NotificationView.NTBean();
        // When the app set no content view, one is rebuilt from the notification through
        // recoverBuilder.
        bean.viewSmall = notification.contentView != null ? notification.contentView
                : Notification.Builder.recoverBuilder(this, notification).createContentView();
        bean.mId = sbn.getId();
        bean.pIntent = notification.contentIntent;
        bean.hasLarge = notification.bigContentView != null;
        bean.mKey = sbn.getKey();
        bean.packageName = sbn.getPackageName();
        bean.cancelable = sbn.isClearable();
        // A repost with the same key replaces the bean. A LinkedHashMap keeps the key's original
        // position, so order follows the first post.
        _notifications.put(bean.mKey, bean);
        send(announce(NotificationView.ACTION_NOTIFICATION_ADD, bean));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Keys that were never mirrored return null and send nothing.
        NotificationView.NTBean bean = _notifications.remove(sbn.getKey());
        if (bean != null) {
            send(announce(NotificationView.ACTION_NOTIFICATION_REMOVED, bean));
        }
    }

    /**
     * Only the key, id and package travel in the intent, not the bean or its views.
     */
    private static Intent announce(String action, NotificationView.NTBean bean) {
        return new Intent(action).putExtra("notification_KEY", bean.mKey)
                .putExtra("notification_ID", bean.mId)
                .putExtra("notification_package", bean.packageName);
    }

    private void send(Intent intent) {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
