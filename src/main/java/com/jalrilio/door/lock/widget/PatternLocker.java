/*
 * Draws nine dots in a square grid sized to fit the lower half of the view. Touches add each dot
 * the finger comes near to a string of '1' to '9'. On release the string is compared with the
 * stored pattern from Locker's preferences. Lines between joined dots are drawn unless the pattern
 * is set to hidden. A Locker instance must exist before construction, because the paint colour is
 * read from it.
 */
package com.jalrilio.door.lock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrilio.door.lock.R;
import com.jalrilio.door.lock.common.PreferencesHelper;
import com.jalrilio.door.lock.lockscreen.Locker;

/**
 * The pattern pad of a secured lock (style 1): a 3 by 3 grid of dots in the lower half, joined by
 * touch, each dot once. The dots are '1' to '9' in reading order; on release the stored pattern
 * unlocks and any other is cleared.
 */
public class PatternLocker extends View {
    private final StringBuilder pattern = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX;
    private float touchY;

    public static PatternLocker fromXml(Context context, ViewGroup parent) {
        return (PatternLocker) LayoutInflater.from(context).inflate(R.layout.layout_pattern, parent, false);
    }

    public PatternLocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(preferences().getPasscodeThemeColor());
        // The stroke is 4 dp wide, for example 11 px at density 2.75.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
    }

    private PreferencesHelper preferences() {
        return Locker.getInstance().getPreferenceHelper();
    }

    private float cell() {
        // The cell is a third of the smaller of the width and half the height. A 900 by 1600 view
        // gives min(900, 800) / 3, about 266.7.
        return Math.min(getWidth(), getHeight() / 2f) / 3;
    }

    private float dotX(int dot) {
        // The grid is centred horizontally. In the 900-wide example, column 0 sits at 50 + 133.3,
        // which is 183.3.
        return (getWidth() - 3 * cell()) / 2 + (dot % 3 + 0.5f) * cell();
    }

    private float dotY(int dot) {
        // dot / 3 is the row, an integer. Row 2 sits half a cell above the bottom, so in the
        // example rows 0 and 2 are at 933.3 and 1466.7.
        return getHeight() - (2.5f - dot / 3) * cell();
    }

    private boolean joined(int dot) {
        // Dot 4 is stored as '5', so a dot is joined when its character appears in the pattern.
        return pattern.indexOf(String.valueOf((char) ('1' + dot))) >= 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int dot = 0; dot < 9; dot++) {
            // Joined dots are drawn twice as large as free ones.
            canvas.drawCircle(dotX(dot), dotY(dot), cell() / (joined(dot) ? 5 : 10), paint);
        }
        // In hidden mode the dots still grow when joined, but no lines are drawn.
        if (preferences().isPatternHidden()) {
            return;
        }
        for (int i = 0; i < pattern.length(); i++) {
            int dot = pattern.charAt(i) - '1';
            boolean last = i == pattern.length() - 1;
            int next = last ? -1 : pattern.charAt(i + 1) - '1';
            // Each segment runs to the next joined dot. The last one follows the finger.
            canvas.drawLine(dotX(dot), dotY(dot), last ? touchX : dotX(next), last ? touchY : dotY(next), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press starts a new pattern and falls through into the MOVE case, so the dot
                // under the first touch is caught at once.
                pattern.setLength(0);
            case MotionEvent.ACTION_MOVE:
                for (int dot = 0; dot < 9; dot++) {
                    // The hit radius is a third of a cell, about 88.9 px in the example. Each dot
                    // joins only once, and dots the finger passes near but not within that radius
                    // are not added.
                    if (Math.hypot(touchX - dotX(dot), touchY - dotY(dot)) < cell() / 3 && !joined(dot)) {
                        pattern.append((char) ('1' + dot));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                char[] stored = preferences().getPattern();
                // When no pattern is stored, stored is null and release never unlocks.
                if (stored != null && new String(stored).contentEquals(pattern)) {
                    Locker.getInstance().unlockScreen(true);
                }
                pattern.setLength(0);
                break;
            case MotionEvent.ACTION_CANCEL:
                pattern.setLength(0);
                break;
        }
        invalidate();
        // Claiming every event keeps the whole gesture coming to this view.
        return true;
    }
}
