/*
 * Checks PreferencesHelper against its storage. Each setter's value survives a rebuilt singleton,
 * an old boolean pin-lock key maps to lock style 0 until a style is stored, and the no-background
 * flag hides the built-in background id and path. Choosing a background also fills Glide's cache.
 * reloaded drops the singleton so the next prefs call reads storage afresh. cached asks
 * ImageHelper's request for the current background from the cache only and waits on the looper for
 * Glide's answer.
 */
package com.jalrilio.door.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrilio.door.lock.common.ImageHelper;
import com.jalrilio.door.lock.common.PreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

public class PreferencesHelperTest extends LockTestSupport {

    /** A new singleton, which reads everything back from storage. */
    private static PreferencesHelper reloaded() {
        // Nulling the field forces getInstance to build a new helper, so values come from storage
        // rather than from the old helper's fields.
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "_instance", null);
        return prefs();
    }

    @Test
    public void eachSetterPersistsAndIsReadBack() {
        PreferencesHelper p = prefs();
        p.setNotification(true);
        p.setVibrate(false);
        p.setSound(false);
        p.setLockEnabled(false);
        p.setLockStyle(1);
        p.setEmergencyEnabled(false);
        p.setIs24(false);
        p.setPasscodeThemeColor(1);
        p.setDateTextColor(2);
        p.setTimeTextColor(3);
        p.setLockTextColor(4);
        p.setNetworkColor(5);
        p.setBatteryColor(6);
        p.setRandomLock(true);
        p.setPinPassword("1379");
        p.setPattern("159".toCharArray());
        p.setShowNetwork(false);
        p.setShowBattery(false);
        p.setShowTime(false);
        p.setNoBackground(false);
        p.setDoor(1);
        p.setCanUseFingerprint(true);
        p.setCanLockHomeKey(true);

        PreferencesHelper r = reloaded();
        assertTrue(r.isNotificationEnabled());
        assertFalse(r.isVibrate() || r.isSound() || r.isLockEnabled() || r.isEmergencyEnabled() || r.isIs24());
        assertEquals(1, r.getLockStyle());
        // Style 1 counts as a secured lock.
        assertTrue(r.isSecuredLockEnabled());
        assertEquals(1, r.getPasscodeThemeColor());
        assertEquals(2, r.getDateTextColor());
        assertEquals(3, r.getTimeTextColor());
        assertEquals(4, r.getLockTextColor());
        assertEquals(5, r.getNetworkColor());
        assertEquals(6, r.getBatteryColor());
        assertTrue(r.isRandomLock());
        assertEquals("1379", r.getPinPassword());
        assertArrayEquals("159".toCharArray(), r.getPattern());
        assertFalse(r.isShowNetwork() || r.isShowBattery() || r.isShowTime() || r.isNoBackground());
        assertEquals(1, r.getDoorId());
        assertTrue(r.canUseFingerprint() && r.canLockHomeKey());
    }

    @Test
    public void theOldPinLockFlagBecomesStyleZeroOnce() {
        android.content.SharedPreferences stored =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so a helper built afterwards sees the old key.
        stored.edit().putBoolean("door_pref_key_pin_lock_screen", true).commit();
        assertEquals(0, prefs().getLockStyle());
        stored.edit().putInt("door_pref_key_sec_lock_style", 1).commit();
        // Once a style is stored as an int it wins over the old flag, and a reloaded helper gives
        // 1.
        assertEquals(1, reloaded().getLockStyle());
    }

    @Test
    public void noBackgroundGivesMinusOneAndABuiltInBackgroundClearsThePath() {
        prefs().setBgPath("/sdcard/picture.png");
        prefs().setBgId(1);
        // While no-background has not been turned off, getBgId gives -1 and the path is null.
        assertEquals(-1, prefs().getBgId());
        assertNull(prefs().getBgIdPath());
        prefs().setNoBackground(false);
        // With no-background off, the stored id 1 shows through a reload, and the path stays null
        // because setting a built-in id cleared it.
        assertEquals(1, reloaded().getBgId());
        assertNull(prefs().getBgIdPath());
    }

    /** Asks for the lock screen's background from Glide's cache alone. */
    private static boolean cached() {
        // 0 means no answer yet, 1 a loaded bitmap and 2 a failure; waitFor polls until it is
        // non-zero.
        AtomicInteger result = new AtomicInteger();
        ImageHelper.loadImageWithPlaceHolder(RuntimeEnvironment.getApplication(), prefs())
                .onlyRetrieveFromCache(true).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                        result.set(1);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        result.set(2);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
        try {
            waitFor(() -> result.get() != 0);
        } catch (InterruptedException e) {
            // The interrupt becomes an assertion failure because cached is passed to waitFor as a
            // BooleanSupplier, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return result.get() == 1;
    }

    @Test
    public void choosingABackgroundLoadsItIntoTheCache() throws Exception {
        prefs().setNoBackground(false);
        // No background has been chosen yet, so the cache has nothing.
        assertFalse(cached());
        prefs().setBgId(1);
        // waitFor repeats the cache check until it hits or 10 s pass; the assertion after it fails
        // if no hit came.
        waitFor(PreferencesHelperTest::cached);
        assertTrue(cached());

        // An 8 by 8 picture file chosen as a user's background goes through the same caching.
        prefs().setBgPath(pictureFile(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        waitFor(PreferencesHelperTest::cached);
        assertTrue(cached());
    }
}
