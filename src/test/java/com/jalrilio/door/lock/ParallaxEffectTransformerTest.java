/*
 * Lays out a 400 px page holding a 500 px wide back_image view and checks the transformer with a
 * border of 40 at positions 0.5, 0 and -1.5. The background moves against the scroll, an
 * off-centre page shrinks, and the centred page is full size.
 */
package com.jalrilio.door.lock;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.jalrilio.door.lock.common.ParallaxEffectTransformer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ParallaxEffectTransformerTest extends LockTestSupport {

    @Test
    public void shiftsTheBackgroundAgainstTheScrollAndScalesOffCentrePages() {
        FrameLayout page = new FrameLayout(RuntimeEnvironment.getApplication());
        View background = new View(RuntimeEnvironment.getApplication());
        background.setId(R.id.back_image);
        page.addView(background);
        page.layout(0, 0, 400, 400);
        background.layout(0, 0, 500, 400);
        ParallaxEffectTransformer transformer = new ParallaxEffectTransformer(R.id.back_image);
        transformer.setBorder(40);

        transformer.transformPage(page, 0.5f);
        assertEquals(-50, background.getTranslationX(), 0.01);
        assertEquals(0.9f, page.getScaleX(), 0.001);
        transformer.transformPage(page, 0);
        assertEquals(1, page.getScaleY(), 0.001);
        // A page a whole width or more away keeps its last transform.
        transformer.transformPage(page, -1.5f);
        assertEquals(0, background.getTranslationX(), 0.01);
        assertEquals(1, page.getScaleX(), 0.001);
    }
}
