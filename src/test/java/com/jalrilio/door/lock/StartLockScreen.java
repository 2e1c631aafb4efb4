/*
 * Starts the lock activity as a device would, after a sticky battery broadcast at level 64 and
 * discharging, then runs the main looper for 2 s. It prints the text of the time, date, battery
 * and network views and renders the window's decor view into a PNG. Native graphics mode makes the
 * draw produce real pixels.
 */
package com.jalrilio.door.lock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalrilio.door.lock.services.LockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the device's part (a battery broadcast, launching the launcher activity), then
 * prints what the lock screen shows and draws it to target/lock-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLockScreen {

    @Test
    public void start() throws Exception {
        // The broadcast is sticky, so a receiver the activity registers later still gets it at
        // once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (String name : new String[]{"tv_time_1", "tv_time_2", "tv_time_a", "tv_date", "tv_battery_stat",
                "tv_battery_per", "tv_network"}) {
            // Ids are looked up by name at run time; a name missing from the resources gives 0
            // from getIdentifier.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            System.out.println(name + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the write fails if the target directory
        // does not exist, since FileOutputStream does not create directories.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/lock-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("lock screen drawn to target/lock-screen.png");
    }
}
