/*
 * Small static helpers for the lock screen. They read the system brightness mode and level, turn
 * dip into pixels, and split the current time into hour, minutes and AM/PM strings.
 */
package com.jalrilio.door.lock.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LockUtils {
    // The device's SDK level.
    public static final int API = Build.VERSION.SDK_INT;

    public static class SystemUtil {

        public static boolean isAutoBrightness(Context context) {
            // When the setting is missing, it counts as manual, so the result is false.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }

        /**
         * The system brightness, 0 to 255, as a window brightness from 0 to 1.
         */
        public static float getBrightness(Context context) {
            // A missing value reads as 255, which gives 1.0. A setting of 128 gives about 0.502.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
        }
    }

    public static class DpiUtil {

        public static int dipToPx(Context context, int dip) {
            // For example, 8 dip at density 2.75 is 22 after rounding.
            return Math.round(dip * context.getResources().getDisplayMetrics().density);
        }
    }

    public static class TimeUtils {

        /**
         * The hour, the minutes, and "AM" or "PM" ("" in 24-hour mode).
         */
        public static String[] getTimes(boolean is24) {
            // One Date feeds all three formats, so hour, minutes and AM/PM come from the same
            // instant.
            Date now = new Date();
            // Locale.US keeps the digits ASCII and the marker "AM" or "PM". The "h" pattern gives
            // 1 to 12 without a leading zero, and "HH" gives 00 to 23.
            return new String[]{
                    new SimpleDateFormat(is24 ? "HH" : "h", Locale.US).format(now),
                    new SimpleDateFormat("mm", Locale.US).format(now),
                    is24 ? "" : new SimpleDateFormat("a", Locale.US).format(now)};
        }
    }
}
