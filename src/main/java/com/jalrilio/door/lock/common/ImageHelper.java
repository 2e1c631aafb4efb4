/*
 * Supplies the lock screen's pictures. It mirrors a drawable for the second door half, and it
 * builds Glide bitmap requests for the background. Those requests are either shown with a black
 * placeholder or preloaded into Glide's cache. A file path always wins over a built-in background
 * index.
 */
package com.jalrilio.door.lock.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.jalrilio.door.lock.R;

import java.io.File;

public class ImageHelper {
    // The built-in door pictures, indexed by the door setting.
    public static final int[] doors = {R.drawable.door_0, R.drawable.door_1};
    // The built-in backgrounds, indexed by the background setting.
    public static final int[] backgrounds = {R.drawable.bg_0, R.drawable.bg_1};

    /**
     * The picture mirrored left to right.
     */
    public static Drawable flipBitmapRes(Context context, int res) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), res);
        Matrix matrix = new Matrix();
        // A horizontal scale of -1 flips left to right and leaves the vertical axis alone.
        matrix.preScale(-1, 1);
        return new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false));
    }

    /**
     * The lock screen's background: the picture file when one is set, else the built-in one; null
     * while no-background is on.
     */
    public static RequestBuilder<Bitmap> loadImageWithPlaceHolder(Context context, PreferencesHelper pref) {
        // An id of -1 means no background, so callers must handle a null builder.
        if (pref.getBgId() == -1) {
            return null;
        }
        // The black placeholder fills the screen until the picture has loaded.
        return load(context, pref.getBgId(), pref.getBgIdPath()).placeholder(new ColorDrawable(Color.BLACK));
    }

    public static void loadCache(Context context, int bgId) {
        load(context, bgId, null).preload();
    }

    public static void loadCache(Context context, String path) {
        // The index 0 is never read, because a non-null path is loaded instead.
        load(context, 0, path).preload();
    }

    private static RequestBuilder<Bitmap> load(Context context, int bgId, String path) {
        // The application context is used, so the request is not tied to any one activity.
        RequestBuilder<Bitmap> builder = Glide.with(context.getApplicationContext()).asBitmap();
        // Without a path, bgId must be 0 or 1, or indexing backgrounds throws
        // ArrayIndexOutOfBoundsException.
        return path != null ? builder.load(new File(path)) : builder.load(backgrounds[bgId]);
    }
}
