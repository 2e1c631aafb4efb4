/*
 * A LinearLayout inflated from a layout that holds a dots TextView and a group of key TextViews.
 * The typed digits build up in a StringBuilder. Each click checks against the stored PIN from
 * Locker's preferences once enough digits are typed, then redraws one dot per typed digit. A
 * Locker instance must exist before inflation, because the theme colour and PIN are read from it.
 */
package com.jalrilio.door.lock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrilio.door.lock.R;
import com.jalrilio.door.lock.lockscreen.Locker;

import java.util.Arrays;

/**
 * The PIN pad of a secured lock (style 0): keys 0 to 9 and delete, and a row of one dot a typed
 * digit. Once as many digits as the stored PIN has are typed, the right PIN unlocks and any other
 * is cleared.
 */
public class PasscodeView extends LinearLayout implements View.OnClickListener {
    /**
     * Between clicks this holds fewer characters than the PIN, because reaching its length always
     * resets it.
     */
    private final StringBuilder typed = new StringBuilder();
    private TextView dots;

    public static PasscodeView fromXml(Context context, ViewGroup parent) {
        // attachToRoot is false, so the caller adds the view itself.
        return (PasscodeView) LayoutInflater.from(context).inflate(R.layout.layout_passcode, parent, false);
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int color = Locker.getInstance().getPreferenceHelper().getPasscodeThemeColor();
        dots = findViewById(R.id.passcode_dots);
        dots.setTextColor(color);
        ViewGroup keys = findViewById(R.id.passcode_keys);
        // Every child of passcode_keys is cast to TextView, so the group may hold nothing else.
        for (int i = 0; i < keys.getChildCount(); i++) {
            TextView key = (TextView) keys.getChildAt(i);
            key.setTextColor(color);
            key.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View key) {
        if (key.getId() == R.id.passcode_delete) {
            if (typed.length() > 0) {
                // Delete on an empty entry does nothing.
                typed.setLength(typed.length() - 1);
            }
        } else {
            // A key's label text is what gets appended, so the labels must be the digits.
            typed.append(((TextView) key).getText());
            String pin = Locker.getInstance().getPreferenceHelper().getPinPassword();
            // With PIN "1234", the fourth key triggers the check. "1234" unlocks, "1235" just
            // clears, and there is no limit on retries.
            if (typed.length() >= pin.length()) {
                if (pin.contentEquals(typed)) {
                    Locker.getInstance().unlockScreen(true);
                }
                typed.setLength(0);
            }
        }
        char[] shown = new char[typed.length()];
        // One filled circle per typed digit, so two digits show two dots.
        Arrays.fill(shown, '\u25CF');
        dots.setText(new String(shown));
    }
}
