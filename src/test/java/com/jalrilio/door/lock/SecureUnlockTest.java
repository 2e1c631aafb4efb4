/*
 * Exercises the secured unlock views shown once the doors open. Each test picks a lock style,
 * starts the lock and opens the doors. It then takes the second child of passcodeview, a
 * PasscodeView for style 0 and a PatternLocker for style 1. Helpers press keypad buttons by their
 * first character and draw patterns by touching computed dot centres. Other tests check the
 * blurred background, that reset and showHide close the doors and show the lock again, and that
 * the doors still open after sound is turned off with a released media player.
 */
package com.jalrilio.door.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrilio.door.lock.lockscreen.Locker;
import com.jalrilio.door.lock.services.LockActivity;
import com.jalrilio.door.lock.widget.DoorLayout;
import com.jalrilio.door.lock.widget.PasscodeView;
import com.jalrilio.door.lock.widget.PatternLocker;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;


public class SecureUnlockTest extends LockTestSupport {

    private static void type(PasscodeView passcode, String keys) {
        // Each child of passcode_keys is a TextView matched on its first character; a character
        // found on several buttons presses each of them.
        ViewGroup pad = passcode.findViewById(R.id.passcode_keys);
        for (char key : keys.toCharArray()) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                TextView button = (TextView) pad.getChildAt(i);
                if (button.getText().charAt(0) == key) {
                    button.performClick();
                }
            }
        }
    }

    @Test
    public void theStoredPinUnlocksAndAWrongOneIsCleared() {
        prefs().setLockStyle(0);
        prefs().setPinPassword("2580");
        LockActivity activity = startLock();
        openDoors(activity);
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.relZiper).getVisibility());
        PasscodeView passcode = (PasscodeView) ((ViewGroup) activity.findViewById(R.id.passcodeview)).getChildAt(1);

        type(passcode, "258");
        // Three keys show three dots; the fourth key makes 2581, which does not match 2580, so the
        // activity stays and the dots are cleared.
        assertEquals(3, ((TextView) passcode.findViewById(R.id.passcode_dots)).getText().length());
        type(passcode, "1");
        assertFalse(activity.isFinishing());
        assertEquals(0, ((TextView) passcode.findViewById(R.id.passcode_dots)).getText().length());
        // "D" is the delete key: 2 5 9, delete, 8 0 gives 2580.
        type(passcode, "259D80");
        assertTrue(activity.isFinishing());
    }

    private static void drawPattern(PatternLocker pattern, int... dots) {
        // The grid is three cells square, each cell a third of the smaller of the width and half
        // the height, centred horizontally and sitting at the bottom.
        float cell = Math.min(pattern.getWidth(), pattern.getHeight() / 2f) / 3;
        int action = MotionEvent.ACTION_DOWN;
        for (int dot : dots) {
            // Dots are numbered 1 to 9 row by row, in column (dot-1)%3 and row (dot-1)/3 by
            // integer division, each touched at a cell centre. A 300 by 800 view gives cell 100,
            // so dot 5 lands at x 150 and y 800-(2.5-1)*100 = 650.
            float x = (pattern.getWidth() - 3 * cell) / 2 + ((dot - 1) % 3 + 0.5f) * cell;
            float y = pattern.getHeight() - (2.5f - (dot - 1) / 3) * cell;
            touch(pattern, action, x, y);
            action = MotionEvent.ACTION_MOVE;
        }
        touch(pattern, MotionEvent.ACTION_UP, 0, 0);
    }

    @Test
    public void theStoredPatternUnlocksAndAnotherIsCleared() {
        prefs().setLockStyle(1);
        LockActivity activity = startLock();
        openDoors(activity);
        PatternLocker pattern = (PatternLocker) ((ViewGroup) activity.findViewById(R.id.passcodeview)).getChildAt(1);

        // With no pattern set in this test, 1 2 3 does not unlock.
        drawPattern(pattern, 1, 2, 3);
        assertFalse(activity.isFinishing());
        // The stored pattern 1235789 has seven dots, so 1 2 3 5 7 falls short.
        prefs().setPattern("1235789".toCharArray());
        drawPattern(pattern, 1, 2, 3, 5, 7);
        assertFalse(activity.isFinishing());
        // Crossing a dot joined already adds it only once.
        drawPattern(pattern, 1, 2, 3, 2, 5, 7, 8, 9);
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBackgroundIsBlurredBehindTheUnlockView() throws Exception {
        // The left half is black and the right half white, meeting between columns 19 and 20.
        Bitmap halves = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLACK);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                halves.setPixel(x, y, Color.WHITE);
            }
        }
        prefs().setNoBackground(false);
        prefs().setBgPath(pictureFile(halves));
        prefs().setLockStyle(0);
        // Pixel (19, 20) is in the last black column; after blurring it mixes with white, so its
        // red value falls between the extremes. Native graphics mode gives real pixels to read.
        int edge = Color.red(background(startLock()).getPixel(19, 20));
        assertTrue("grey at the edge, was " + edge, edge > 60 && edge < 200);
    }

    @Test
    public void resetClosesTheDoorsAndShowHideRestoresThem() {
        prefs().setLockStyle(0);
        LockActivity activity = startLock();
        openDoors(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.lock).getVisibility());
        ((DoorLayout) activity.findViewById(R.id.relZiper).getParent()).reset();
        // reset closes the doors, and 800 ms lets that animation end before the lock is checked.
        idle(800);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock).getVisibility());
        openDoors(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.relZiper).getVisibility());
        ((Locker) Locker.getInstance()).showHide(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relZiper).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock).getVisibility());
        assertTrue(LockActivity.started);
    }

    @Test
    public void theDoorsOpenAgainAfterTheSoundIsTurnedOff() {
        // Every source reports a 500 ms duration and no preparation delay, so the shadow player
        // can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        prefs().setLockStyle(0);
        LockActivity activity = startLock();
        openDoors(activity);
        // As on a device, a released player throws when it is used again.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(activity.findViewById(R.id.relZiper).getParent(), "mediaPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // With sound off, each of the two rounds shows the doors again and reopens them, and
        // relZiper must be gone after both.
        prefs().setSound(false);
        for (int i = 0; i < 2; i++) {
            ((Locker) Locker.getInstance()).showHide(true);
            openDoors(activity);
            assertEquals(View.GONE, activity.findViewById(R.id.relZiper).getVisibility());
        }
    }
}
