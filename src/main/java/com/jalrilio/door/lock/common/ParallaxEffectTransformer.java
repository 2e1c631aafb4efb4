/*
 * Page transformer for a ViewPager that gives a parallax effect by sliding one child view, looked
 * up by id, against the page's scroll and shrinking pages that are off-centre. setSpeed and
 * setBorder tune the slide and the shrink.
 */
package com.jalrilio.door.lock.common;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class ParallaxEffectTransformer implements ViewPager.PageTransformer {
    private int id;
    private int border = 0;
    private float speed = 0.2f;

    public ParallaxEffectTransformer(int id) {
        this.id = id;
    }

    @Override
    public void transformPage(View view, float position) {

            // Only pages strictly within one width of centre are changed. For example, a
            // 1000px-wide child at position 0.5 with speed 0.2 moves by -100px, and a border of 0
            // gives a scale of 1.
            View background = view.findViewById(id);
            if (position > -1 && position < 1) {
                float width = background.getWidth();
                ViewCompat.setTranslationX(background, -(width * position * speed ));
                float scale = (view.getWidth() - border) / (float) view.getWidth();
                if (position == 0) {
                    ViewCompat.setScaleX(view, 1);
                    ViewCompat.setScaleY(view, 1);
                } else {
                    ViewCompat.setScaleY(view, scale);
                    ViewCompat.setScaleX(view, scale);
                }
            }
    }

    public void setBorder(int px) {
        border = px;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

}
