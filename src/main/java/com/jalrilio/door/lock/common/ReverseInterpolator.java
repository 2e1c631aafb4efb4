/*
 * Maps animation progress t to |t - 1|, so 0 becomes 1 and 1 becomes 0, running an animation
 * backwards.
 */
package com.jalrilio.door.lock.common;

import android.view.animation.Interpolator;

public class ReverseInterpolator
        implements Interpolator
{
    public float getInterpolation(float paramFloat) {
        return Math.abs(paramFloat - 1.0F);
    }
}
