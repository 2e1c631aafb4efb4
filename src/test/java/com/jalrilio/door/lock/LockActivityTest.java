/*
 * Robolectric tests that start LockActivity with chosen preferences and check what the lock shows
 * and does. They cover the clock, date, battery and operator texts, the mirrored door, the
 * backgrounds, the overlay's screen-on timing, opening the doors with sound, and the volume-key
 * exit. The helpers startLock, prefs, idle, resetSingletons, openDoors, background and pictureFile
 * come from LockTestSupport. Tests that start the lock twice call resetSingletons in between, so
 * the second start sees the new settings.
 */
package com.jalrilio.door.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrilio.door.lock.lockscreen.Locker;
import com.jalrilio.door.lock.services.LockActivity;
import com.jalrilio.door.lock.widget.DoorLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LockActivityTest extends LockTestSupport {

    private static String text(LockActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int iconOf(LockActivity activity, int id) {
        // The shadow records the resource id a drawable was made from, so icons are compared by id
        // rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void battery(int status, int level) {
        // The extras carry the status and level that the battery texts and icon are checked
        // against.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level));
        // Idling lets the broadcast be delivered before the caller asserts.
        idle(10);
    }

    @Test
    public void showsTimeDateAndBatteryInTheChosenColours() {
        prefs().setIs24(false);
        prefs().setTimeTextColor(Color.RED);
        prefs().setShowNetwork(false);
        LockActivity activity = startLock();

        // In 12-hour mode the hour is 1 to 12 without a leading zero, which matches the "h"
        // pattern.
        assertTrue(text(activity, R.id.tv_time_1).matches("1[0-2]|[1-9]"));
        assertTrue(text(activity, R.id.tv_time_2).matches("[0-5][0-9]"));
        assertTrue(text(activity, R.id.tv_time_a).matches("AM|PM"));
        // The expected date is formatted in the US locale at the moment of the assertion.
        assertEquals(new SimpleDateFormat("EEE, MMM dd", Locale.US).format(new Date()), text(activity, R.id.tv_date));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tv_time_1)).getCurrentTextColor());
        // With the network hidden, the info row is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lin_networkInfo).getVisibility());

        battery(BatteryManager.BATTERY_STATUS_CHARGING, 40);
        assertEquals("Charging", text(activity, R.id.tv_battery_stat));
        assertEquals(R.drawable.charging, iconOf(activity, R.id.im_battery));
        // A level of 12 while discharging is expected to show battery_10 and "12%".
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 12);
        assertEquals("12%", text(activity, R.id.tv_battery_per));
        assertEquals(R.drawable.battery_10, iconOf(activity, R.id.im_battery));
        battery(BatteryManager.BATTERY_STATUS_FULL, 100);
        assertEquals("Battery Full", text(activity, R.id.tv_battery_stat));
        assertEquals(R.drawable.battery_100, iconOf(activity, R.id.im_battery));
    }

    @Test
    public void showsTheOperatorOrNoService() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // An absent SIM is expected to read "No service".
        assertEquals("No service", text(startLock(), R.id.tv_network));

        resetSingletons();
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // The shadow's operator name is what the lock is expected to show.
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        LockActivity activity = startLock();
        assertEquals("Carrier", text(activity, R.id.tv_network));
        assertEquals(R.drawable.network, iconOf(activity, R.id.im_network));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheChosenDoorWithTheSecondHalfMirrored() {
        prefs().setDoor(1);
        LockActivity activity = startLock();
        View door1 = activity.findViewById(R.id.door1);
        assertEquals(R.drawable.door_1, shadowOf(door1.getBackground()).getCreatedFromResId());
        Bitmap half = ((BitmapDrawable) door1.getBackground()).getBitmap();
        Bitmap mirrored = ((BitmapDrawable) activity.findViewById(R.id.door2).getBackground()).getBitmap();
        int y = half.getHeight() / 2;
        // The picture leaves its left edge clear; the mirrored one its right edge.
        assertEquals(Color.TRANSPARENT, half.getPixel(0, y));
        // A left-right flip puts the original's last column first, so the two edge pixels must
        // match.
        assertEquals(half.getPixel(half.getWidth() - 1, y), mirrored.getPixel(0, y));
        assertEquals(Color.TRANSPARENT, mirrored.getPixel(mirrored.getWidth() - 1, y));
    }

    @Test
    public void showsNoBuiltInOrFileBackground() throws Exception {
        // With the default settings the passcode view is GONE.
        assertEquals(View.GONE, startLock().findViewById(R.id.passcodeview).getVisibility());

        resetSingletons();
        prefs().setNoBackground(false);
        prefs().setBgId(1);
        Bitmap builtIn = background(startLock());
        // The expected value is the colour at the centre of built-in background 1.
        assertEquals(Color.rgb(0, 105, 92), builtIn.getPixel(builtIn.getWidth() / 2, builtIn.getHeight() / 2));

        resetSingletons();
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        // Once a path is set, the file is loaded instead of bgId, as in ImageHelper.load, so the
        // 40 by 40 magenta picture shows magenta at its centre.
        prefs().setBgPath(pictureFile(picture));
        Bitmap fromFile = background(startLock());
        assertEquals(Color.MAGENTA, fromFile.getPixel(20, 20));
    }

    @Test
    public void theOverlayKeepsTheScreenOnFor30SecondsAndResetScreenFor10More() {
        // Both the overlay permission and the home-key setting are on, so LockActivity takes the
        // WindowManager path.
        ShadowSettings.setCanDrawOverlays(true);
        prefs().setCanLockHomeKey(true);
        startLock();
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists the views that were added, so the lock view can be found
        // and counted.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        int shown = windows.size();
        View lockView = windows.get(0);
        assertTrue(lockView instanceof DoorLayout);
        Locker locker = (Locker) Locker.getInstance();
        WindowManager.LayoutParams params = locker.getWindowLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // After 30,000 ms the keep-screen-on flag must be cleared. resetScreen sets it again, and
        // it must clear after a further 10,000 ms.
        idle(30_000);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        locker.resetScreen();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        idle(10_000);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        locker.showHide(false);
        // Showing the lock again after hiding it must reuse the same view, keeping it visible
        // without adding a second window.
        locker.initLocker(windowManager);
        assertEquals(View.VISIBLE, lockView.getVisibility());
        assertEquals(shown, windows.size());
    }

    @Test
    public void touchingTheLockOpensTheDoorsWithTheSoundAndUnlocks() {
        // Every media source reports a 10,000 ms length, so the door sound can be seen playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        LockActivity activity = startLock();
        assertTrue(LockActivity.started);
        Intent waiting = new Intent("waiting");
        Locker.getInstance().setPendingIntent(PendingIntent.getBroadcast(activity, 0, waiting,
                PendingIntent.FLAG_IMMUTABLE));
        DoorLayout doors = (DoorLayout) activity.findViewById(R.id.relZiper).getParent();
        openDoors(activity);
        // mediaPlayer is read by reflection, because the field is private to DoorLayout.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(doors, "mediaPlayer")).isPlaying());
        assertEquals(View.GONE, doors.findViewById(R.id.relZiper).getVisibility());
        assertTrue(activity.isFinishing());
        assertFalse(LockActivity.started);
        // After unlocking, the door layout's receiver must no longer be among the registered
        // receivers.
        Object receiver = ReflectionHelpers.getField(doors, "mReceiver");
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(registered.getBroadcastReceiver() == receiver);
        }
        assertEquals("waiting", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void twoQuickVolumePressesUnlockOnlyWhileEmergencyExitIsOn() {
        prefs().setEmergencyEnabled(false);
        LockActivity activity = startLock();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // With the emergency exit off, two volume-up presses leave the activity running.
        assertFalse(activity.isFinishing());

        prefs().setEmergencyEnabled(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        // With the emergency exit on, a volume-down press right after a volume-up press finishes
        // the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(activity.isFinishing());
    }
}
