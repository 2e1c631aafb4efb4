/*
 * Base for the Robolectric tests, clearing shared app state before each test and Glide after it so
 * that nothing leaks from one test to the next. Its helpers start the lock activity, advance or
 * drain the main looper, write a picture file to use as a background, read the background once
 * Glide has set it, and send raw touches. openDoors combines a touch on the lock with enough
 * looper time for the animation to end.
 */
package com.jalrilio.door.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalrilio.door.lock.common.PreferencesHelper;
import com.jalrilio.door.lock.lockscreen.Locker;
import com.jalrilio.door.lock.services.LockActivity;
import com.jalrilio.door.lock.services.NotificationsListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Resets the app's singletons, which live on between tests, and drives the lock as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestSupport {

    @Before
    public void resetSingletons() {
        // Nulling the static fields makes the next getInstance build new objects that read storage
        // again; the field names must match the classes' private fields or the reflection call
        // throws.
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "_instance", null);
        ReflectionHelpers.setStaticField(Locker.class, "instance", null);
        // The started flag and the notification list are static as well, so a test that started a
        // lock or posted notifications would otherwise leave them for the next test.
        LockActivity.started = false;
        NotificationsListenerService._notifications.clear();
    }

    @After
    public void tearDownGlide() {
        // Glide keeps one process-wide instance with caches and executors; tearing it down stops
        // one test's loaded images from answering the next test's requests.
        Glide.tearDown();
    }

    protected static PreferencesHelper prefs() {
        return PreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static LockActivity startLock() {
        // setup() takes the activity through create, start, resume and visible; the 100 ms idle
        // then runs posted work such as first layouts before a test reads views.
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        idle(100);
        return activity;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as Glide delivers there; at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop alternates draining the main looper with real 10 ms sleeps, so results from
        // other threads get posted and then run. 1000 rounds give the 10 s cap, and the method
        // returns silently if the condition never holds, leaving the caller's assertion to fail.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Writes the picture to a PNG file, as a user's chosen background. */
    protected static String pictureFile(Bitmap picture) throws IOException {
        File file = File.createTempFile("background", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The background the lock screen shows, once Glide has delivered it. */
    protected static Bitmap background(Activity activity) throws InterruptedException {
        ImageView back = activity.findViewById(R.id.back_image);
        waitFor(() -> back.getDrawable() != null);
        // The cast assumes Glide set a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        return ((BitmapDrawable) back.getDrawable()).getBitmap();
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Touches the lock and waits for the lock to swing and the doors to open. */
    protected static void openDoors(LockActivity activity) {
        touch(activity.findViewById(R.id.lock), MotionEvent.ACTION_DOWN, 10, 10);
        idle(2500);
    }
}
