/*
 * Declares a single callback, which LockActivity implements to finish itself.
 */
package com.jalrilio.door.lock.lockscreen;

/**
 * Told by Locker once the screen has been unlocked.
 */
public interface IUnlockDelegate {

    void onUnlock();
}
