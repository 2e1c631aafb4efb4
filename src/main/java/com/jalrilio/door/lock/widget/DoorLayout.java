/*
 * A lock-screen view that shows the time, date, battery and carrier status over a wallpaper, with
 * a door picture split into two mirrored halves. getDoorLayout inflates it, and onFinishInflate
 * then runs initViews, which needs a live Locker instance. openLayout registers the status
 * receiver, whose broadcasts reach the views through a Handler, and unRegister undoes it. Touching
 * the lock icon rotates it, then the door halves animate open with an optional sound, and exit
 * unlocks unless a secured lock is enabled, in which case the passcode or pattern view added in
 * openLayout stays. reset and resetLayout close the doors again.
 */
package com.jalrilio.door.lock.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrilio.door.lock.R;
import com.jalrilio.door.lock.common.BlurTransform;
import com.jalrilio.door.lock.common.ImageHelper;
import com.jalrilio.door.lock.common.LockUtils;
import com.jalrilio.door.lock.common.LockUtils.DpiUtil;
import com.jalrilio.door.lock.common.PreferencesHelper;
import com.jalrilio.door.lock.common.ReverseInterpolator;
import com.jalrilio.door.lock.lockscreen.Locker;
import com.jalrilio.door.lock.lockscreen.NotificationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DoorLayout extends FrameLayout {
    /**
     * Every call to getDoorLayout replaces this with the newly inflated view.
     */
    private static DoorLayout _instance;
    /**
     * Copied from preferences in initViews and passed to TimeUtils.getTimes on every time refresh.
     */
    private boolean is24 = false;

    /**
     * This is the SimpleDateFormat pattern used by handleTimeUpdate. openLayout replaces it with
     * the same pattern minus the trailing space before its first refresh.
     */
    private String dateFormat = "EEE, MMM dd ";
    private TextView tvDate;
    private TextView tvTime1;
    private TextView tvTime2;
    private TextView tvTimea;

    /**
     * The three message codes are posted by mReceiver and dispatched by the Handler that
     * openLayout creates. Each view update therefore runs inside that Handler's handleMessage.
     */
    private static final int MSG_TIME_UPDATE = 100;
    private static final int MSG_BATTERY_UPDATE = 101;
    private static final int MSG_NETWORK_CHANGE = 102;
    private TextView tvNetwork = null;
    private ImageView imNetwork = null;
    private ImageView imBattery = null;
    private TextView tvBatteryStat = null;
    private TextView tvBatteryPerc = null;

    PreferencesHelper appPreference;
    private View vDoor1;
    private View vDoor2;

    /**
     * Set when the lock rotation starts, so further touches on the lock are ignored. It is cleared
     * by resetLayout and at the end of the closing animation in reset.
     */
    private boolean isRunning = false;

    public SlidingUpPanelLayout mSlidingUpLayout;
    private ImageButton pending;
    private View pendingBg;
    private ImageView mImgArrow;

    private Handler mHandler;
    private MediaPlayer mediaPlayer;

    /**
     * Together with hitTime, this counts volume-key presses that each arrive within one second of
     * the previous one; see hit.
     */
    private int count = 0;
    private long hitTime = 0;
    private FrameLayout frameLock;

    /**
     * The root is inflated with no parent. Inflation itself triggers onFinishInflate and so
     * initViews, which means Locker.getInstance() must already return an instance.
     */
    public static DoorLayout getDoorLayout(Context context) {
        _instance = (DoorLayout) LayoutInflater.from(context).inflate(R.layout.layout_door, null, false);
        return _instance;
    }

    public DoorLayout(Context context) {
        super(context);
    }

    public DoorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DoorLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout-editor preview skips initViews, since it reads Locker and system services.
        if (!isInEditMode())
            initViews();
    }

    /**
     * Volume keys are intercepted only while Locker exists and emergency unlock is enabled. Both
     * their down and up events are consumed, but only the down event counts as a hit. Every other
     * key, Home included, goes to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (Locker.getInstance() == null || !Locker.getInstance().getPreferenceHelper().isEmergencyEnabled()) {
            return super.dispatchKeyEvent(event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        hit();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        hit();
                    }
                    return true;
                case KeyEvent.KEYCODE_HOME:
                    return super.dispatchKeyEvent(event);
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Two presses less than 1000 ms apart unlock the screen. For example, a press at t=5000 finds
     * a large gap from hitTime 0 and sets count=1. A press at t=5600 gives a 600 ms gap, so
     * count=2 and unlockScreen runs. A further press at t=6300 makes count=3 and unlocks again. A
     * press 1200 ms after the last one resets count to 1. hitTime moves on each press, so the
     * window is measured between consecutive presses, not from the first one.
     */
    private boolean hit() {
        if (System.currentTimeMillis() - hitTime < 1000) {
            count++;
            hitTime = System.currentTimeMillis();
            if (count > 1) {
                if (Locker.getInstance() != null) {
                    Locker.getInstance().unlockScreen(true);
                }
            }
            return true;
        } else {
            count = 1;
            hitTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Looks up every child view once and caches it for the other methods. appPreference must be
     * read before the door index and the 24-hour flag, since both come from it.
     */
    private void initViews() {

        mSlidingUpLayout = findViewById(R.id.sp_unlock);
        mImgArrow = findViewById(R.id.img_layout_unlock_slideup);
        pending = findViewById(R.id.img_pending_notification);
        pendingBg = findViewById(R.id.bg_pending_notification);
        tvDate = findViewById(R.id.tv_date);
        tvTime1 = findViewById(R.id.tv_time_1);
        tvTime2 = findViewById(R.id.tv_time_2);
        tvTimea = findViewById(R.id.tv_time_a);
        tvNetwork = findViewById(R.id.tv_network);
        imNetwork = findViewById(R.id.im_network);
        imBattery = findViewById(R.id.im_battery);
        appPreference = Locker.getInstance().getPreferenceHelper();
        vDoor1 = findViewById(R.id.door1);
        vDoor2 = findViewById(R.id.door2);

        // getDoorId must be a valid index into ImageHelper.doors. The same resource is used for
        // both halves, and the second gets a flipped copy so the doors mirror each other.
        int doorRes = ImageHelper.doors[appPreference.getDoorId()];
        vDoor1.setBackgroundResource(doorRes);
        Drawable drawable = ImageHelper.flipBitmapRes(getContext(), doorRes);
        // setBackground is available from Jelly Bean on, and older releases use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vDoor2.setBackground(drawable);
        } else {
            vDoor2.setBackgroundDrawable(drawable);
        }
        tvBatteryStat = findViewById(R.id.tv_battery_stat);
        tvBatteryPerc = findViewById(R.id.tv_battery_per);
        frameLock = findViewById(R.id.passcodeview);
        relZip = findViewById(R.id.relZiper);
        mTelephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        this.is24 = appPreference.isIs24();

        // This rotates the lock 60 degrees over one second at a constant rate. The pivot is the
        // view's left edge (absolute x 0) at 70% of its height. Fill-after holds the final angle
        // until clearAnimation is called. The animation is built once here and restarted by each
        // accepted touch in openLayout.
        mRotateAnimation = new RotateAnimation(0, 60, RotateAnimation.ABSOLUTE, 0, RotateAnimation.RELATIVE_TO_SELF, 0.7f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1000);
        mRotateAnimation.setFillEnabled(true);
        mRotateAnimation.setFillAfter(true);

        mRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The notification panel is hidden during the unlock so it can't be dragged while
                // the doors open.
                isRunning = true;
                if (notificationVisible) {
                    mSlidingUpLayout.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation first drops the held 60-degree state before the lock is
                // hidden. started() then runs 50 ms later through a Handler on the current thread.
                findViewById(R.id.lock).clearAnimation();
                findViewById(R.id.lock).setVisibility(GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        started();
                    }
                }, 50);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // init reports whether the notification UI is in use. All the panel wiring below exists
        // only when it is. Otherwise animation stays null and touch stays false, so updateCount
        // and the reset methods skip their panel work.
        notificationVisible = NotificationView.getInstance().init(getContext(), this, Locker.getInstance());
        if (notificationVisible) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_shake);
            findViewById(R.id.view_click).setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the panel is expanded, a touch on this area collapses it and consumes
                    // the event. Otherwise the touch passes through.
                    if (touch) {
                        mSlidingUpLayout.setPanelState(PanelState.COLLAPSED);
                        return true;
                    }
                    return false;
                }
            });

            pending.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This only expands the panel. Closing it happens through view_click or by
                    // dragging.
                    if (!touch) {
                        mSlidingUpLayout.setPanelState(PanelState.EXPANDED);
                    }
                }
            });

            mSlidingUpLayout.addPanelSlideListener(new PanelSlideListener() {

                @Override
                public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                    // touch mirrors whether the panel is fully expanded, and the lock is hidden
                    // while it is. Other states, such as dragging, leave touch and the lock as
                    // they were.
                    if (newState == PanelState.COLLAPSED) {
                        touch = false;
                        findViewById(R.id.lock).setVisibility(View.VISIBLE);
                        mImgArrow.setImageResource(R.drawable.ic_slidedown);
                    } else if (newState == PanelState.EXPANDED) {
                        touch = true;

                        findViewById(R.id.lock).setVisibility(View.GONE);
                        mImgArrow.setImageResource(R.drawable.ic_slideup);
                    }
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    // The lock and the notification list cross-fade with the drag. For example, at
                    // slideOffset 0.25 the lock and badge background have alpha 0.75 and the list
                    // has 0.25.
                    findViewById(R.id.lock).setAlpha(1.0f - slideOffset);
                    findViewById(R.id.linnotification).setAlpha(slideOffset);
                    pendingBg.setAlpha(1 - slideOffset);
                    mImgArrow.setImageResource(R.drawable.ic_slide_scroll);
                }
            });
        }
    }

    private View relZip;

    /**
     * The badge bitmap is rebuilt only when the count changes, and the shake is stopped each time.
     * lastCount starts at 0, so an initial count of 0 builds nothing and leaves the image unset.
     * While the panel is expanded the new bitmap is only cached, and a later call with the panel
     * collapsed shows it. The shake plays only for counts above 0.
     */
    public void updateCount(int count) {
        if (notificationVisible) {
            if (lastCount != count) {
                lastCount = count;
                pendingBg.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
                pending.clearAnimation();
                iconNotification = createIconBitmap(getContext(), count);
            }

            if (!touch && iconNotification != null) {
                pending.setImageBitmap(iconNotification);
                if (animation != null && count > 0) {
                    pending.startAnimation(animation);
                }
            }
        }
    }

    /**
     * This static canvas is configured once in the static block. PaintFlagsDrawFilter clears
     * dithering and turns on bitmap filtering for whatever it draws.
     */
    private static final Canvas sCanvas = new Canvas();

    static {
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * For a count of 0 or less this returns the plain bell icon. Otherwise it draws the icon onto
     * a same-sized ARGB copy and adds a red pill in the top-right corner, inset 1 px, 18 dp tall
     * and at least 18 dp wide, with the white count inside it.
     */
    private static Bitmap createIconBitmap(Context context, int iconValue) {
        Bitmap mIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notifications_white);

        if (iconValue <= 0) {
            return mIcon;
        }

        int h = mIcon.getHeight();
        int w = mIcon.getWidth();

        Bitmap icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(icon);

        float mTextSize = DpiUtil.dipToPx(context, 12);// 12dip

        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(mTextSize);

        String text = String.valueOf(iconValue);

        // Counts of 100 or more show "99+", which keeps the pill width bounded.
        if (iconValue >= 100) {
            text = "99+";
        }

        float bitmapHeight = DpiUtil.dipToPx(context, 18);// dip
        float paddingLeft = DpiUtil.dipToPx(context, 6);// text padding, dip
        float radius = DpiUtil.dipToPx(context, 9);// dip

        // Here is a worked example at a density where dip equals px, with a 48 px icon and text
        // measuring 13.4. measureText is 14, width is 14+12=26 (above the 18 minimum), left is
        // 48-26-1=21 and right is 47.
        int measureText = (int) (mTextPaint.measureText(text) + 1);
        float width = measureText + 2 * paddingLeft;
        width = Math.max(width, DpiUtil.dipToPx(context, 18));
        float left = w - width - 1;
        float top = 1;
        float right = w - 1;
        float bottom = bitmapHeight + 1;
        RectF rectF = new RectF(left, top, right, bottom);

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);

        canvas.drawBitmap(mIcon, 0, 0, null);
        canvas.drawRoundRect(rectF, radius, radius, mPaint);

        // center the text inside the badge
        float offsetX = (width + measureText) / 2 + 1;
        canvas.drawText(text, w - offsetX, mTextSize, mTextPaint);

        return icon;
    }

    RotateAnimation mRotateAnimation;
    private TelephonyManager mTelephonyManager;

    private Animation animation;
    boolean notificationVisible;
    boolean touch = false;
    boolean isDownFromStart = false;
    /**
     * This is the count that was last turned into iconNotification, and it starts at 0.
     */
    private int lastCount;
    Bitmap iconNotification;

    /**
     * Runs after the lock rotation ends. It releases any earlier player first, so at most one
     * MediaPlayer is held. A new one is created only when sound is enabled.
     */
    private void started() {

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (appPreference.isSound()) {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.doorsound);
        }
        final Animation door1Animation = AnimationUtils.loadAnimation(getContext(), R.anim.imgclick);
        Animation door2Animation = AnimationUtils.loadAnimation(getContext(), R.anim.animation2);
        // Only the first door's animation has a listener, so the sound starts and exit() runs on
        // its timing. The second door animates in parallel, untracked.
        door1Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mediaPlayer != null && appPreference.isSound()) {
                    mediaPlayer.start();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                exit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        vDoor1.startAnimation(door1Animation);
        vDoor2.startAnimation(door2Animation);
    }

    /**
     * Hides the relZip container. Locker unlocks here only without a secured lock. With one, the
     * passcode or pattern view that openLayout put in frameLock is left for the user.
     */
    void exit() {
        relZip.setVisibility(View.GONE);

        if (!appPreference.isSecuredLockEnabled()) {
            if (Locker.getInstance() != null) {
                Locker.getInstance().unlockScreen(true);
            }
        }
    }

    /**
     * Must run after initViews, because it uses the cached views and appPreference. The Handler is
     * created before the receiver is registered, because onReceive posts to mHandler. When no
     * status item is enabled, nothing is registered and mReceiver is set to null, so unRegister
     * skips unregistering.
     */
    public void openLayout() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TIME_UPDATE:
                        handleTimeUpdate();
                        break;
                    case MSG_BATTERY_UPDATE:
                        handleBatteryUpdate(msg.arg1, msg.arg2);
                        break;
                    case MSG_NETWORK_CHANGE:
                        handleNetworkChanges();
                        break;
                }
            }
        };


        IntentFilter filter = new IntentFilter();

        if (appPreference.isShowTime()) {
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
        }
        if (appPreference.isShowBattery()) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the
            // current battery state at once. Network and time have no such delivery and are filled
            // by the direct calls further down.
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }
        if (appPreference.isShowNetwork()) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        if (filter.countActions() > 0) {
            getContext().registerReceiver(mReceiver, filter);
        } else {
            mReceiver = null;
        }
        dateFormat = "EEE, MMM dd";


        tvTime1.setTextColor(appPreference.getTimeTextColor());
        tvTime2.setTextColor(appPreference.getTimeTextColor());
        tvTimea.setTextColor(appPreference.getTimeTextColor());
        tvDate.setTextColor(appPreference.getDateTextColor());
        tvNetwork.setTextColor(appPreference.getNetworkColor());
        tvBatteryStat.setTextColor(appPreference.getBatteryColor());
        tvBatteryPerc.setTextColor(appPreference.getBatteryColor());

        // MULTIPLY tints the icons with the configured colors while keeping their transparent
        // areas.
        imNetwork.setColorFilter(appPreference.getNetworkColor(), PorterDuff.Mode.MULTIPLY);
        imBattery.setColorFilter(appPreference.getBatteryColor(), PorterDuff.Mode.MULTIPLY);

        if (!appPreference.isShowBattery()) {
            findViewById(R.id.lin_batteryInfo).setVisibility(ViewGroup.INVISIBLE);
        }
        if (!appPreference.isShowNetwork()) {
            findViewById(R.id.lin_networkInfo).setVisibility(ViewGroup.INVISIBLE);
        } else {
            handleNetworkChanges();
        }
        if (!appPreference.isShowTime()) {
            findViewById(R.id.lin_timeinfo).setVisibility(ViewGroup.INVISIBLE);
        } else {
            handleTimeUpdate();
        }

        // builder may be null, and each branch below then falls back to a plain frame.
        RequestBuilder<Bitmap> builder = ImageHelper.loadImageWithPlaceHolder(getContext(), appPreference);
        if (appPreference.isSecuredLockEnabled()) {
            frameLock.setVisibility(View.VISIBLE);
            frameLock.setBackgroundColor(0xff1e1e1e);
            // Lock style 0 adds a PasscodeView and style 1 a PatternLocker. Any other value leaves
            // frameLock with only its background color.
            if (appPreference.getLockStyle() == 0) {
                frameLock.addView(PasscodeView.fromXml(getContext(), frameLock));
            } else if (appPreference.getLockStyle() == 1) {
                frameLock.addView(PatternLocker.fromXml(getContext(), null));
            }
            if (builder != null) {
                // With a secured lock, the wallpaper is blurred through BlurTransform before it is
                // shown in back_image.
                builder.transform(new BlurTransform(getContext())).into(new CustomTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                        ((ImageView) findViewById(R.id.back_image)).setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // When Glide clears the load, frameLock gets a black background.
                        frameLock.setBackgroundColor(Color.BLACK);
                    }
                });
            } else {
                frameLock.setBackgroundColor(Color.BLACK);
            }
        } else {
            if (builder != null) {
                builder.into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                        ((ImageView) findViewById(R.id.back_image)).setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Without a secured lock, frameLock is hidden when there is no image to
                        // load or when Glide clears the load.
                        frameLock.setVisibility(View.GONE);
                    }
                });
            } else {
                frameLock.setVisibility(View.GONE);
            }
        }


        // Any touch event on the lock while no unlock is running starts the rotation and is
        // consumed. Events during the unlock return false.
        findViewById(R.id.lock).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isRunning)
                    return false;
                v.startAnimation(mRotateAnimation);
                return true;
            }
        });
    }

    /**
     * Both views must exist, which means initViews has run. With a ready SIM, the network operator
     * name is tried first and then the SIM operator name. An absent SIM and every other SIM state
     * show the same no-service text and icon.
     */
    protected void handleNetworkChanges() {
        if (tvNetwork != null && mTelephonyManager != null) {
            if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String operatorName = mTelephonyManager.getNetworkOperatorName();
                // The network operator name is tried first and the SIM operator name second.
                // "Unknown" is shown only when both are empty.
                if (TextUtils.isEmpty(operatorName))
                    operatorName = mTelephonyManager.getSimOperatorName();
                if (!TextUtils.isEmpty(operatorName)) {
                    tvNetwork.setText(operatorName);
                    imNetwork.setImageResource(R.drawable.network);
                } else {
                    tvNetwork.setText("Unknown");
                    imNetwork.setImageResource(R.drawable.no_network);
                }
            } else if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                imNetwork.setImageResource(R.drawable.no_network);
                tvNetwork.setText(R.string.no_service);
            } else {
                imNetwork.setImageResource(R.drawable.no_network);
                tvNetwork.setText(R.string.no_service);
            }
        }
    }

    /**
     * Returns early if the views were never found. level is the raw EXTRA_LEVEL value and is shown
     * unscaled. Charging replaces the level icon, but the percentage is still updated.
     */
    private void handleBatteryUpdate(int status, int level) {
        if (tvBatteryPerc == null) {
            return;
        }
        tvBatteryPerc.setText(level + "%");
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            tvBatteryStat.setText("Charging");
            imBattery.setImageResource(R.drawable.charging);
        } else {
            tvBatteryStat.setText(level < 100 ? "Battery" : "Battery Full");
            int imRes;
            // The thresholds map levels to icons: 12 or less gives battery_10, 13 to 24 gives
            // battery_25, 25 to 49 gives battery_50, 50 to 74 gives battery_75, and 75 and up
            // gives battery_100. Only exactly 100 shows "Battery Full".
            if (level <= 12) {
                imRes = R.drawable.battery_10;
            } else if (level < 25) {
                imRes = R.drawable.battery_25;
            } else if (level < 50) {
                imRes = R.drawable.battery_50;
            } else if (level < 75) {
                imRes = R.drawable.battery_75;
            } else {
                imRes = R.drawable.battery_100;
            }
            imBattery.setImageResource(imRes);
        }
    }

    private void handleTimeUpdate() {
        if (tvTime1 != null) {
            // getTimes must return at least three strings, which fill the three time views in
            // order. The date is formatted in Locale.US whether or not the time views exist.
            String[] times = LockUtils.TimeUtils.getTimes(is24);
            tvTime1.setText(times[0]);
            tvTime2.setText(times[1]);
            tvTimea.setText(times[2]);
        }
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        String date = formatter.format(new Date());
        if (tvDate != null)
            tvDate.setText(date);

    }

    /**
     * Every broadcast is turned into a message on mHandler, not handled here directly, so the view
     * updates share one dispatch path with handleMessage. A null action is ignored. Missing
     * battery extras default to an unknown status and level 0.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_UPDATE));
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                mHandler.sendMessage(mHandler.obtainMessage(MSG_BATTERY_UPDATE, status, level));
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_CHANGE));
            }
        }
    };

    /**
     * Returns the view to its pre-unlock state at once, with no animation. The lock becomes
     * visible immediately, isRunning is cleared, and Locker's pending intent is dropped.
     */
    public void resetLayout() {
        relZip.setVisibility(View.VISIBLE);
        vDoor1.clearAnimation();
        vDoor2.clearAnimation();
        isRunning = false;
        if (notificationVisible) {
            mSlidingUpLayout.setVisibility(View.VISIBLE);
            if (touch) {
                mSlidingUpLayout.setPanelState(PanelState.COLLAPSED);
            }
            touch = false;
        }
        if (Locker.getInstance() != null) {
            Locker.getInstance().setPendingIntent(null);
        }
        findViewById(R.id.lock).setVisibility(View.VISIBLE);
    }

    /**
     * Closes the doors by playing the opening animations backwards over 700 ms through
     * ReverseInterpolator. isRunning stays true for the whole animation, so lock touches are
     * ignored until it ends and the lock reappears.
     */
    public void reset() {
        if (notificationVisible) {
            mSlidingUpLayout.setVisibility(View.VISIBLE);
            if (touch) {
                mSlidingUpLayout.setPanelState(PanelState.COLLAPSED);
            }
            touch = false;
        }
        relZip.setVisibility(View.VISIBLE);

        vDoor1.clearAnimation();
        vDoor2.clearAnimation();
        final Animation door1Animation = AnimationUtils.loadAnimation(getContext(), R.anim.imgclick);
        Animation door2Animation = AnimationUtils.loadAnimation(getContext(), R.anim.animation2);
        door2Animation.setDuration(700);
        door1Animation.setDuration(700);
        door1Animation.setInterpolator(new ReverseInterpolator());
        door2Animation.setInterpolator(new ReverseInterpolator());
        door1Animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isRunning = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isRunning = false;
                findViewById(R.id.lock).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (Locker.getInstance() != null) {
            Locker.getInstance().setPendingIntent(null);
        }
        vDoor1.startAnimation(door1Animation);
        vDoor2.startAnimation(door2Animation);
    }

    /**
     * This is the counterpart of openLayout. mReceiver is null when openLayout registered nothing,
     * and in that case only the notification view is unregistered.
     */
    public void unRegister() {
        NotificationView.getInstance().unregister(getContext());
        if (getContext() != null && mReceiver != null)
            getContext().unregisterReceiver(mReceiver);
    }
}
