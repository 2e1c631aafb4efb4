/*
 * Shows a full-screen lock view (DoorLayout) and removes it again on unlock. The view is either
 * added as its own window through the WindowManager or placed inside a FrameLayout that the caller
 * supplies. Both initLocker variants publish this object as the static instance, set
 * LockActivity.started, open the layout and schedule mClearRunnable, which later strips
 * FLAG_KEEP_SCREEN_ON from the window params; resetScreen puts the flag back and restarts the
 * timer. getViewParam builds the window params from the API level and the secured-lock preference,
 * and records the flags without keep-screen-on in withoutOn. unlockScreen fires any stored
 * PendingIntent, detaches the view, cancels the timer and, on success, calls the delegate.
 */
package com.jalrilio.door.lock.lockscreen;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.jalrilio.door.lock.common.LockUtils;
import com.jalrilio.door.lock.common.LockUtils.SystemUtil;
import com.jalrilio.door.lock.common.PreferencesHelper;
import com.jalrilio.door.lock.services.LockActivity;
import com.jalrilio.door.lock.widget.DoorLayout;

public class Locker implements ILocker {

    private final Context context;
    private WindowManager mWindowManager;
    /**
     * Set by getViewParam to the inverse of the secured-lock preference; stays false in frame mode
     * unless getViewParam has run.
     */
    private boolean unSecured = false;
    private DoorLayout mMainView;
    private WindowManager.LayoutParams layoutParam;
    private FrameLayout mFrame;
    /**
     * Null until an initLocker call runs its full path; after that it holds the locker created
     * last.
     */
    private static ILocker instance;
    /**
     * True once mClearRunnable has stripped the keep-screen-on flag, which blocks a second strip;
     * resetScreen and unlockScreen set it back to false.
     */
    private boolean cleared = false;
    private final PreferencesHelper appPreference;
    private final IUnlockDelegate mDelegate;

    private PendingIntent mPendingIntent;

    public PreferencesHelper getPreferenceHelper() {
        return appPreference;
    }

    public static ILocker getInstance() {
        return instance;
    }

    public Locker(Context context, IUnlockDelegate unlockDelegate) {
        this.context = context;
        mDelegate = unlockDelegate;
        appPreference = PreferencesHelper.getInstance(context.getApplicationContext());
        appPreference.reloadPref();
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    public LayoutParams getWindowLayoutParams() {
        return layoutParam;
    }

    public boolean isUnProtected() {
        return unSecured;
    }

    @Override
    public void updateLayoutParam(LayoutParams lp) {
        layoutParam = lp;
        // Only in window mode (mFrame null) is mMainView attached to the WindowManager; in frame
        // mode the params are just stored.
        if (mMainView != null && mWindowManager != null && mFrame == null)
            mWindowManager.updateViewLayout(mMainView, lp);

    }

    @Override
    public void initLocker(WindowManager wm) {
        // A repeat call while the window is already attached only shows and resets the existing
        // view, so no second window is added.
        if (mMainView != null && mWindowManager != null) {
            showHide(true);
            return;
        }
        LockActivity.started = true;
        instance = this;
        mWindowManager = wm;
        // A null mFrame marks window mode, and updateLayoutParam and unlockScreen branch on it.
        mFrame = null;
        mMainView = DoorLayout.getDoorLayout(context);
        // getViewParam reads the default display from mWindowManager on KitKat and later, so the
        // field must be assigned first.
        mWindowManager.addView(mMainView, getViewParam(true));
        mMainView.openLayout();
        mHandler.removeCallbacks(mClearRunnable);
        // After 30 seconds the runnable drops FLAG_KEEP_SCREEN_ON so the screen can time out.
        mHandler.postDelayed(mClearRunnable, 30 * 1000);
    }

    @Override
    public void initLocker(FrameLayout lockscreenLayoutFrame) {

        if (mMainView != null && mFrame != null) {
            showHide(true);
            return;
        }
        mFrame = lockscreenLayoutFrame;
        LockActivity.started = true;
        instance = this;
        // layoutParam is not built in frame mode, so unless updateLayoutParam supplies it, the
        // clear runnable returns without doing anything.
        if (context instanceof Activity) {
            mWindowManager = ((Activity) context).getWindowManager();
        } else {
            mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        mMainView = DoorLayout.getDoorLayout(context);
        mFrame.addView(mMainView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mMainView.openLayout();
        mHandler.removeCallbacks(mClearRunnable);
        mHandler.postDelayed(mClearRunnable, 30 * 1000);
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the Locker, so the runnable runs
     * on that thread.
     */
    private Handler mHandler = new Handler();
    // Drops FLAG_KEEP_SCREEN_ON once the delay has passed
    private Runnable mClearRunnable = new Runnable() {

        @Override
        public void run() {
            if (!LockActivity.started) return;
            if (cleared) return;
            // withoutOn is 0 until getViewParam runs, so this guard also skips frame mode.
            if (layoutParam == null || mWindowManager == null || withoutOn == 0)
                return;
            // The AND keeps only the flags that existed before keep-screen-on was added, e.g.
            // flags A|B|KEEP with withoutOn A|B gives A|B.
            layoutParam.flags = withoutOn & layoutParam.flags;
            cleared = true;
            updateLayoutParam(layoutParam);
        }
    };

    public void resetScreen() {
        if (mMainView == null || layoutParam == null
                || mWindowManager == null || withoutOn == 0)
            return;
        // Replaces the flags wholesale with the build-time set plus keep-screen-on, so flags
        // changed through updateLayoutParam since then are dropped.
        layoutParam.flags = LayoutParams.FLAG_KEEP_SCREEN_ON | withoutOn;
        updateLayoutParam(layoutParam);
        mHandler.removeCallbacks(mClearRunnable);
        cleared = false;
        // After a reset the screen stays on for 10 seconds, not the 30 used at init.
        mHandler.postDelayed(mClearRunnable, 10 * 1000);
    }

    // Window flags without FLAG_KEEP_SCREEN_ON
    int withoutOn = 0;

    public void showHide(boolean show) {
        if (mMainView == null) return;
        // Hiding clears LockActivity.started, so a pending clear runnable then returns early.
        LockActivity.started = show;
        mMainView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            reset();
        }
    }

    @Override
    public void unlockScreen(boolean successfully) {
        try {
            if (mMainView != null) {
                // The stored intent is sent before the view is torn down, only on JB MR2 and
                // later; a failed send is ignored.
                if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR2) {
                    if (mPendingIntent != null) {
                        try {
                            mPendingIntent.send();
                        } catch (Exception e) {

                        }

                    }
                }
                if (mFrame != null) {
                    mFrame.removeAllViews();
                    mMainView.unRegister();
                } else if (mWindowManager != null) {
                    if(LockUtils.API >= VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // The visibility flags are cleared and pushed to the window before it is
                        // removed, so it no longer asks for hidden bars or immersive mode.
                        layoutParam.systemUiVisibility = 0;
                        mWindowManager.updateViewLayout(mMainView, layoutParam);
                    }
                    mMainView.unRegister();
                    mWindowManager.removeView(mMainView);
                }
                // Nulling the view and the window manager makes the next initLocker take its full
                // setup path.
                mMainView = null;
            }
            mWindowManager = null;
        } catch (Exception e) {

        }
        mHandler.removeCallbacks(mClearRunnable);
        cleared = false;
        LockActivity.started = false;
        // The delegate hears only about successful unlocks; the cleanup above runs either way.
        if (mDelegate != null && successfully) {
            mDelegate.onUnlock();
        }
    }

    public void screenOn() {

    }

    public void reset() {
        if (mMainView != null) {
            mMainView.resetLayout();
        }
    }

    /**
     * When first is true and auto-brightness is off, the window is pinned to the current system
     * brightness.
     */
    private LayoutParams getViewParam(boolean first) {
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | LayoutParams.FLAG_DISMISS_KEYGUARD
                , PixelFormat.TRANSLUCENT);

        // A side effect: every build refreshes unSecured from the preference.
        unSecured = !appPreference.isSecuredLockEnabled();

        if (unSecured) {
            // Without a secured lock the window is TYPE_PHONE instead of TYPE_SYSTEM_ERROR; on
            // Android O and later both are replaced at the end.
            param.type = LayoutParams.TYPE_PHONE;
        }

        if (LockUtils.API >= VERSION_CODES.KITKAT) {
            if (unSecured) {
                param.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                param.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            // Needs mWindowManager to be set; only the window-mode initLocker calls this method,
            // and it sets the field first.
            Display display = mWindowManager.getDefaultDisplay();

            Point realSize = new Point();
            display.getRealSize(realSize);

            param.width = LayoutParams.MATCH_PARENT;
            param.height = realSize.y > realSize.x ? realSize.x : realSize.y;
            param.height = LayoutParams.MATCH_PARENT;
            param.width = LayoutParams.MATCH_PARENT;
            param.flags |= WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE;
            param.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            param.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        // This range does not overlap the KitKat block above, so only one of them sets
        // systemUiVisibility; the else branch covers Honeycomb and also KitKat and later.
        if (LockUtils.API >= VERSION_CODES.ICE_CREAM_SANDWICH && LockUtils.API <= VERSION_CODES.JELLY_BEAN_MR2) {
            param.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            param.flags |= WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE;
            param.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            if (LockUtils.API >= VERSION_CODES.JELLY_BEAN && unSecured) {
                param.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
        } else if (LockUtils.API >= VERSION_CODES.HONEYCOMB) {
            param.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
        param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        param.softInputMode = LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        param.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // Both mClearRunnable and resetScreen rebuild the flags from this snapshot.
        withoutOn = param.flags;
        param.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        param.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        param.windowAnimations = android.R.style.Animation_Toast;
        param.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : param.type;
        if (!SystemUtil.isAutoBrightness(context) && first) {
            param.screenBrightness = SystemUtil.getBrightness(context);
        }
        // The same params object is kept so updateLayoutParam, the clear runnable and unlockScreen
        // all work on it.
        layoutParam = param;
        return param;
    }

    /**
     * unlockScreen sends this intent; NotificationView stores one here when a notification row is
     * tapped.
     */
    public void setPendingIntent(PendingIntent pIntent) {
        mPendingIntent = pIntent;
    }

}
