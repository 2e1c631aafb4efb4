/*
 * Blurs a Glide bitmap with a separable box blur. One pass averages along each row into a second
 * buffer, and a second pass averages down each column back into the first. The result is copied
 * into an ARGB_8888 bitmap taken from Glide's pool. The output always keeps the input's size,
 * whatever outWidth and outHeight ask for. The cache key, equals and hashCode make Glide treat
 * every instance as the same transformation.
 */
package com.jalrilio.door.lock.common;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Blurs the background behind the secure unlock view: a box blur, run across and then down.
 */
public class BlurTransform extends BitmapTransformation {
    private static final String ID = "com.jalrilio.door.lock.common.BlurTransform";
    /**
     * Windows are up to 17 pixels wide. The radius is also part of the disk cache key.
     */
    private static final int RADIUS = 8;

    public BlurTransform(Context context) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth();
        int h = toTransform.getHeight();
        int[] pixels = new int[w * h];
        toTransform.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] across = new int[w * h];
        // Row pass: n is the width, a step of 1 walks along a row, and w jumps to the next row.
        blur(pixels, across, w, h, 1, w);
        // Column pass: n is the height, a step of w walks down a column, and 1 moves to the next
        // column. The result overwrites the original pixels array.
        blur(across, pixels, h, w, w, 1);
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel with up to RADIUS neighbours on either side along lines of length n;
     * step moves along a line and next from one line to the next.
     */
    private static void blur(int[] in, int[] out, int n, int lines, int step, int next) {
        for (int line = 0; line < lines; line++) {
            int start = line * next;
            for (int i = 0; i < n; i++) {
                // The window is clipped at both ends, so count shrinks near the edges. With n 100,
                // i 3 spans 0 to 11 (12 pixels), while i 50 spans 42 to 58 (17 pixels).
                int from = Math.max(0, i - RADIUS);
                int to = Math.min(n - 1, i + RADIUS);
                int a = 0, r = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int c = in[start + j * step];
                    // The unsigned shift keeps alpha in 0 to 255. Each channel sum is at most 17
                    // times 255, so the ints cannot overflow.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int count = to - from + 1;
                // Every average stays within 0 to 255, so the four shifted bytes never overlap
                // when they are ORed into one ARGB value.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + RADIUS).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
