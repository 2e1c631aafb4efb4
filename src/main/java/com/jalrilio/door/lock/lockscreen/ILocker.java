/*
 * Declares what a lock offers: its settings, a pending intent, unlocking, window layout updates,
 * and two ways of being shown, in a window manager or inside a given frame.
 */
package com.jalrilio.door.lock.lockscreen;

import android.app.PendingIntent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalrilio.door.lock.common.PreferencesHelper;

/**
 * The lock as the lock view and the notification list reach it.
 */
public interface ILocker {

    PreferencesHelper getPreferenceHelper();

    void setPendingIntent(PendingIntent pIntent);

    void unlockScreen(boolean successfully);

    void updateLayoutParam(WindowManager.LayoutParams lp);

    void initLocker(WindowManager wm);

    void initLocker(FrameLayout lockscreenLayoutFrame);
}
