/*
 * Drives NotificationsListenerService and the lock activity's notification panel together. Before
 * each test the listener is enabled in secure settings, the notification preference is turned on
 * and the service is started. Notifications are then added to the shadow's active list and passed
 * to onNotificationPosted, the order the system uses, before or after the lock starts. The tests
 * read the panel's ListView adapter, the bell and clear-all views, the broadcasts that tapped
 * items send and the service's active list. They cover ordering, the ten-row limit, swipe
 * dismissal, clear all, update broadcasts, a secured unlock and the setting turned off.
 */
package com.jalrilio.door.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalrilio.door.lock.lockscreen.NotificationView;
import com.jalrilio.door.lock.services.LockActivity;
import com.jalrilio.door.lock.services.NotificationsListenerService;
import com.jalrilio.door.lock.widget.DoorLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.util.ReflectionHelpers;

public class NotificationsTest extends LockTestSupport {
    private NotificationsListenerService service;

    @Before
    public void enableTheListener() {
        // Listing the flattened component name under enabled_notification_listeners marks this
        // listener as enabled.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(RuntimeEnvironment.getApplication(), NotificationsListenerService.class).flattenToString());
        prefs().setNotification(true);
        // setupService creates the service and runs onCreate; its shadow lets the test add active
        // notifications.
        service = Robolectric.setupService(NotificationsListenerService.class);
    }

    private ShadowNotificationListenerService source() {
        return shadowOf(service);
    }

    /** Posts a notification as the system does: it becomes active, then the listener hears of it. */
    private StatusBarNotification post(int id, boolean clearable) {
        // Ongoing is set from !clearable, so post(n, false) gives an ongoing notification. The
        // content intent is an immutable broadcast whose request code and action both come from
        // the id: id 7 gives action "open 7", which sent() later looks for.
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "lock")
                .setContentTitle("Message " + id).setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setOngoing(!clearable)
                .setContentIntent(PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), id,
                        new Intent("open " + id), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // addActiveNotification returns the key; the loop finds the matching StatusBarNotification
        // so the listener receives the same object the service reports as active.
        String key = source().addActiveNotification("com.example.chat", id, notification);
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                service.onNotificationPosted(sbn);
                // The 10 ms idle lets UI updates posted by the listener reach the lock's list.
                idle(10);
                return sbn;
            }
        }
        // Reached only if the added key is missing from the active notifications.
        throw new AssertionError(key);
    }

    private static ListView list(LockActivity activity) {
        return activity.findViewById(R.id.list_noti);
    }

    private static int shownId(LockActivity activity, int row) {
        // Each row is a NotificationView.NTBean whose mId is the id passed to post.
        return ((NotificationView.NTBean) list(activity).getAdapter().getItem(row)).mId;
    }

    @Test
    public void postedNotificationsShowNewestFirstWithTheCountOnTheBell() {
        post(1, true);
        LockActivity activity = startLock();
        post(2, true);
        post(3, true);
        // Notification 1 was posted before the lock started and 2 and 3 after, yet all three are
        // listed, newest first: 3, 2, 1.
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals(3, shownId(activity, 0));
        assertEquals(2, shownId(activity, 1));
        assertEquals(1, shownId(activity, 2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bg_pending_notification).getVisibility());
        // lastCount is read by reflection from the doors layout, the parent of relZiper, and
        // equals the number listed.
        assertEquals(3, (int) ReflectionHelpers.getField(activity.findViewById(R.id.relZiper).getParent(), "lastCount"));
        for (int id = 4; id <= 12; id++) {
            post(id, true);
        }
        // Ids 4 to 12 bring the posted total to 12, but the list keeps 10.
        assertEquals(10, list(activity).getAdapter().getCount());
    }

    @Test
    public void theBellExpandsAndCollapsesThePanel() {
        post(1, true);
        LockActivity activity = startLock();
        DoorLayout doors = (DoorLayout) activity.findViewById(R.id.relZiper).getParent();
        activity.findViewById(R.id.img_pending_notification).performClick();
        // Each round advances 16 ms and calls computeScroll, so over 100 rounds, 1.6 s, the
        // panel's scroll moves on and settles.
        for (int i = 0; i < 100; i++) {
            idle(16);
            doors.mSlidingUpLayout.computeScroll();
        }
        assertEquals(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED,
                doors.mSlidingUpLayout.getPanelState());
        assertEquals(View.GONE, activity.findViewById(R.id.lock).getVisibility());
        // A touch down on view_click collapses the panel, after which the lock shows again.
        touch(activity.findViewById(R.id.view_click), MotionEvent.ACTION_DOWN, 5, 5);
        for (int i = 0; i < 100; i++) {
            idle(16);
            doors.mSlidingUpLayout.computeScroll();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock).getVisibility());
    }

    private static void swipe(ListView list, int row, float part) {
        View child = list.getChildAt(row);
        // Touches go to the list, not to the row. y is the row's vertical centre and the final x
        // is 20 plus that fraction of the row width: a 400 px row with part 0.7 ends at 300.
        float y = child.getTop() + child.getHeight() / 2f;
        float x = 20 + child.getWidth() * part;
        // Down at 20, move to 60, move to x, up at x, with 200 ms between steps and 500 ms after
        // release for the row to spring back or slide away.
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        idle(200);
        touch(list, MotionEvent.ACTION_MOVE, 60, y);
        idle(200);
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        idle(200);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle(500);
    }

    @Test
    public void aSwipedNotificationAndClearAllAreCancelledAtTheirSource() {
        // Notification 1 is ongoing; 2 is newer and so sits in row 0.
        StatusBarNotification ongoing = post(1, false);
        post(2, true);
        LockActivity activity = startLock();
        ListView list = list(activity);

        // A short swipe springs back; a long one dismisses.
        swipe(list, 0, 0.3f);
        assertEquals(2, list.getAdapter().getCount());
        swipe(list, 0, 0.7f);
        // The 0.7 swipe drops notification 2 from the list and cancels it in the service, leaving
        // only the ongoing 1, with clear-all hidden.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals(1, shownId(activity, 0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.im_clear_all_notification).getVisibility());

        StatusBarNotification third = post(3, true);
        // Posting 3 shows clear-all again; clicking it cancels every active notification at the
        // source, including ongoing 1, since the active array then comes back empty.
        activity.findViewById(R.id.im_clear_all_notification).performClick();
        idle(10);
        assertEquals(0, service.getActiveNotifications().length);
        // The system then tells the listener of each removal.
        service.onNotificationRemoved(third);
        idle(10);
        // Only 3's removal is delivered, so the list drops it and still shows 1.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.im_clear_all_notification).getVisibility());
    }

    @Test
    public void anUpdateAloneEmptiesTheShownList() {
        post(1, true);
        LockActivity activity = startLock();
        // The update broadcast is limited to the app's package; with no new post it leaves no rows
        // shown and hides the container.
        activity.sendBroadcast(new Intent(NotificationView.ACTION_NOTIFICATION_UPDATE).setPackage(activity.getPackageName()));
        idle(100);
        assertEquals(0, list(activity).getChildCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.notifiation_container).getVisibility());
    }

    /**
     * Scans every broadcast the application sent during this test, which includes the content
     * intents that tapped notifications fire.
     */
    private static boolean sent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTappedNotificationUnlocksAndSendsItsIntent() {
        post(7, true);
        LockActivity activity = startLock();
        // performItemClick with a null view taps row 0; without a secured lock the activity
        // finishes and the intent is sent at once.
        list(activity).performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        assertTrue(sent("open 7"));
    }

    @Test
    public void withASecuredLockTheTappedIntentWaitsForTheUnlock() {
        // Lock style 1 with a stored pattern makes the lock secured, so a tap only holds the
        // intent back.
        prefs().setLockStyle(1);
        prefs().setPattern("123".toCharArray());
        post(7, true);
        LockActivity activity = startLock();
        list(activity).performItemClick(null, 0, 0);
        assertFalse(activity.isFinishing());
        assertFalse(sent("open 7"));
        // Here two volume-up presses unlock, which finishes the activity and sends the held
        // intent.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(activity.isFinishing());
        assertTrue(sent("open 7"));
    }

    @Test
    public void nothingIsListedWithTheNotificationSettingOff() {
        prefs().setNotification(false);
        post(1, true);
        LockActivity activity = startLock();
        // With the setting off the list never gets an adapter, so the result is null rather than
        // an empty adapter.
        assertNull(list(activity).getAdapter());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.notifiation_container).getVisibility());
    }
}
