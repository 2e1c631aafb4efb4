/*
 * Creates a Locker whose unlock callback finishes this activity, then decides where it draws. If
 * both the home-key setting and the overlay permission allow it, the Locker uses the application's
 * WindowManager. Otherwise it uses a plain FrameLayout set as this activity's content view.
 */
package com.jalrilio.door.lock.services;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalrilio.door.lock.common.PreferencesHelper;
import com.jalrilio.door.lock.lockscreen.IUnlockDelegate;
import com.jalrilio.door.lock.lockscreen.Locker;

/**
 * The app's start: shows the lock in an overlay window when the home key is to be locked and
 * overlays are allowed, else in this activity's own window, and finishes once unlocked.
 */
public class LockActivity extends Activity {
    // True while a lock view is shown; Locker keeps it.
    public static boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous delegate holds this activity, so unlocking always ends it.
        Locker locker = new Locker(this, new IUnlockDelegate() {
            @Override
            public void onUnlock() {
                finish();
            }
        });
        // Both checks must pass. If the overlay permission is missing, the activity's own window
        // is used even when the setting asks for home-key locking.
        if (PreferencesHelper.getInstance(this).canLockHomeKey() && Settings.canDrawOverlays(this)) {
            locker.initLocker((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        } else {
            // The frame is set as the content view before the Locker fills it, so the lock appears
            // inside this activity.
            FrameLayout frame = new FrameLayout(this);
            setContentView(frame);
            locker.initLocker(frame);
        }
    }
}
