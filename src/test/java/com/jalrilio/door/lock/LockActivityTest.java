package com.jalrilio.door.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrilio.door.lock.services.LockActivity;

import org.junit.Test;

public class LockActivityTest extends LockTestSupport {

    @Test
    public void touchingTheLockOpensTheDoorsAndUnlocks() {
        LockActivity activity = startLock();
        assertTrue(LockActivity.started);
        openDoors(activity);
        assertTrue(activity.isFinishing());
        assertFalse(LockActivity.started);
    }

    @Test
    public void twoQuickVolumePressesUnlockWhileEmergencyExitIsOn() {
        LockActivity activity = startLock();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(activity.isFinishing());
    }
}
