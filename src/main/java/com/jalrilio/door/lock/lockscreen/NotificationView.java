/*
 * Shows the device's posted notifications in a list on the lock view and turns user actions into
 * broadcasts limited to this app's package. init runs only on JB MR2 and later, and only when this
 * app is an enabled notification listener and the preference allows it. It then registers a
 * receiver for ADD, UPDATE and REMOVED and broadcasts SHOW_ALL; each ADD carries a key that is
 * looked up in NotificationsListenerService._notifications. A swipe sends CLEAR for each removed
 * item, the clear button sends CLEAR_ALL, and a tap stores the item's PendingIntent on the locker
 * and unlocks when the secure lock is off. The adapter keeps the newest items first, shows at most
 * 10, pushes its count to the DoorLayout through the singleton, and recolors content that looks
 * system-styled or has no solid background color.
 */
package com.jalrilio.door.lock.lockscreen;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.jalrilio.door.lock.R;
import com.jalrilio.door.lock.common.PreferencesHelper;
import com.jalrilio.door.lock.services.NotificationsListenerService;
import com.jalrilio.door.lock.views.SwipeDismissListViewTouchListener;
import com.jalrilio.door.lock.widget.DoorLayout;

import java.util.ArrayList;
import java.util.List;

public class NotificationView {
    public static final String ACTION_NOTIFICATION_ADD = "com.jalrilio.lock.screen.NotificationAction.ADD";
    public static final String ACTION_NOTIFICATION_UPDATE = "com.jalrilio.lock.screen.NotificationAction.UPDATE";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.jalrilio.lock.screen.NotificationAction.REMOVED";
    public static final String ACTION_NOTIFICATION_CLEAR = "com.jalrilio.lock.screen.NotificationAction.CLEAR";
    public static final String ACTION_NOTIFICATION_CLEAR_ALL = "com.jalrilio.lock.screen.NotificationAction.CLEAR_ALL";
    public static final String ACTION_NOTIFICATION_SHOW_ALL = "com.jalrilio.lock.screen.NotificationAction.SHOW_ALL";
    /**
     * Settings.Secure key whose value lists the enabled notification listener components as
     * flattened ComponentNames separated by colons.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private static NotificationView instance = new NotificationView();

    public static NotificationView getInstance() {
        return instance;
    }

    private Context mContext;
    private ListView mListView;
    private InfoListAdapter mAdapter;
    private View clearNotification, container;
    private DoorLayout mLayout;

    private NotificationView() {

    }

    /**
     * Returns true only when the list is fully wired; on an old API, a disabled listener or the
     * preference turned off, it returns false and the container stays invisible.
     */
    public boolean init(Context context, final DoorLayout layout, final ILocker lock) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
        mContext = context;
        final PreferencesHelper appPreference = lock.getPreferenceHelper();
        mLayout = layout;
        container = layout.findViewById(R.id.notifiation_container);
        // The container stays hidden until invalidateItems finds at least one item.
        container.setVisibility(View.INVISIBLE);
        if (!isEnabled(mContext) || !appPreference.isNotificationEnabled()) {
            container.setVisibility(View.INVISIBLE);
            return false;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NOTIFICATION_ADD);
        intentFilter.addAction(ACTION_NOTIFICATION_UPDATE);
        intentFilter.addAction(ACTION_NOTIFICATION_REMOVED);
        // A failed registration is ignored; the list and listeners are still set up.
        try {
            mContext.registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
        }
        mListView = layout.findViewById(R.id.list_noti);
        clearNotification = layout.findViewById(R.id.im_clear_all_notification);
        clearNotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setPackage restricts delivery to receivers inside this app.
                mContext.sendBroadcast(new Intent(ACTION_NOTIFICATION_CLEAR_ALL)
                        .setPackage(mContext.getPackageName()));
            }
        });
        mAdapter = new InfoListAdapter(mContext);
        mListView.setAdapter(mAdapter);
        // The list is emptied before SHOW_ALL is requested, so it is rebuilt from the ADD
        // broadcasts that answer it.
        mAdapter.clearAll();
        try {
            mContext.sendBroadcast(new Intent(ACTION_NOTIFICATION_SHOW_ALL)
                    .setPackage(mContext.getPackageName()));
        } catch (Exception e) {
        }
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        mListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            public boolean canDismiss(int position) {
                                try {
                                    return mAdapter.getItem(position).cancelable;
                                } catch (Exception e) {
                                    // Any lookup failure, such as a stale position, lets the row
                                    // be swiped away.
                                    return true;
                                }
                            }

                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive in descending order, so removing by index
                                // leaves the earlier ones valid, e.g. [3, 1] removes index 3 and
                                // then index 1.
                                for (int position : reverseSortedPositions) {
                                    NTBean item = mAdapter.getItem(position);
                                    Intent in = new Intent(ACTION_NOTIFICATION_CLEAR);
                                    in.putExtra("notification_ID", item.mId);
                                    in.putExtra("notification_KEY", item.mKey);
                                    in.putExtra("notification_package", item.packageName);
                                    in.setPackage(mContext.getPackageName());
                                    mContext.sendBroadcast(in);
                                    // The item is removed from the list right away; a REMOVED
                                    // broadcast for it later finds no match and only refreshes the
                                    // count.
                                    mAdapter.removeAt(position);
                                }
                                invalidateItems();
                            }
                        });
        mListView.setOnTouchListener(touchListener);
        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        NTBean item = mAdapter.getItem(i);
                        if (item.pIntent != null) {
                            // The intent is only stored here; unlockScreen sends it.
                            lock.setPendingIntent(item.pIntent);
                        }
                        // With the secure lock on, a tap only stores the intent and does not
                        // unlock.
                        if (!appPreference.isSecuredLockEnabled()) {
                            lock.unlockScreen(true);
                        }
                    }

                });
        return true;
    }

    private void invalidateItems() {
        // getCount is capped at 10, while isAnyCancelable checks every stored item, including
        // those beyond the first 10.
        if (mAdapter.getCount() > 0) {
            container.setVisibility(View.VISIBLE);
            clearNotification.setVisibility(mAdapter.isAnyCancelable() ? View.VISIBLE : View.INVISIBLE);
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing before init has set mLayout.
     */
    public void updateCount(int count) {
        if (mLayout != null) {
            mLayout.updateCount(count);
        }
    }

    /**
     * Exceptions, such as those for a receiver that was never registered, are swallowed.
     */
    public void unregister(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (context != null && mReceiver != null) {
            try {
                context.unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ACTION_NOTIFICATION_UPDATE)) {
                // Locks on the adapter, the same monitor its synchronized methods use, so nested
                // calls re-enter it.
                synchronized (mAdapter) {
                    // UPDATE empties the list and tells the view; later ADD broadcasts refill it.
                    mAdapter.clearAll();
                    invalidateItems();
                }
            } else if (action.equals(ACTION_NOTIFICATION_ADD)) {
                String key = intent.getStringExtra("notification_KEY");
                // Keys that are not in the listener service's map are ignored.
                if (!NotificationsListenerService._notifications.containsKey(key)) return;
                NTBean bean = NotificationsListenerService._notifications.get(key);
                if (bean == null)
                    return;
                synchronized (mAdapter) {
                    mAdapter.add(bean);
                    invalidateItems();
                }
            } else if (action.equals(ACTION_NOTIFICATION_REMOVED)) {
                // If the extra is missing, the id defaults to 0.
                int id = intent.getIntExtra("notification_ID", 0);
                String packageName = intent.getStringExtra("notification_package");
                String key = intent.getStringExtra("notification_KEY");
                synchronized (mAdapter) {
                    mAdapter.remove(id, packageName, key);
                    invalidateItems();
                }
            }
        }
    };

    /**
     * Returns true if any entry's package equals this app's package, e.g. a value "a/.X:b/.Y" is
     * split into two component names.
     */
    public static boolean isEnabled(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Carries one notification: viewSmall is inflated into the row, hasLarge decides which of two
     * beans is kept in add, and cancelable controls both swiping and the clear-all button.
     */
    public static class NTBean {

        public RemoteViews viewSmall;

        public int mId;

        public PendingIntent pIntent;

        public boolean hasLarge;

        public String mKey;

        public String packageName;

        public boolean cancelable;

        @Override
        public String toString() {
            return "{" + "mId=" + mId + ",packageName=" + packageName + ",mKey=" + mKey + ",cancelable=" + cancelable + "}";

        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof NTBean) {
                NTBean bean = (NTBean) object;
                try {
                    // Matches on id, package, and a key in the other bean that ends with this
                    // bean's key; if a field is null, it falls back to identity.
                    return bean.mId == mId && bean.mKey.endsWith(mKey) && bean.packageName.equals(packageName);
                } catch (Exception e) {
                }
            }
            return super.equals(object);
        }
    }

    private static class InfoListAdapter extends BaseAdapter {

        /**
         * May hold more than 10 beans, but only the first 10 are shown.
         */
        private final List<NTBean> nInfoList = new ArrayList<NTBean>();

        private LayoutInflater nInflater;

        private Context nContext;

        public InfoListAdapter(Context context) {
            this.nInflater = LayoutInflater.from(context);
            this.nContext = context;
        }

        /**
         * A bean with the same id and package replaces the old entries, except that one without a
         * large view never replaces one that has it. The new bean goes first, so the newest is on
         * top.
         */
        public void add(NTBean bean) {
            int i = 0;
            List<Integer> list = new ArrayList<Integer>();
            for (NTBean itemBean : nInfoList) {
                if (bean.mId == itemBean.mId && bean.packageName.equals(itemBean.packageName)) {
                    // Returning here leaves the list unchanged, even for matches already
                    // collected.
                    if (itemBean.hasLarge && !bean.hasLarge) {
                        return;
                    }
                    list.add(i);
                }
                i++;
            }
            for (int j : list)
                nInfoList.remove(j);
            nInfoList.add(0, bean);
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Sends the capped count to whichever layout the singleton last ran init with, e.g. 14
            // stored items report 10.
            getInstance().updateCount(getCount());
        }

        public boolean isAnyCancelable() {
            boolean anyCancelable = false;
            for (NTBean bean : nInfoList) {
                if (bean.cancelable) {
                    anyCancelable = true;
                    break;
                }
            }
            return anyCancelable;
        }

        public synchronized void removeAt(int pos) {
            try {
                nInfoList.remove(pos);
            } catch (Exception e) {
            }
            notifyDataSetChanged();
        }

        public synchronized void remove(int id, String packageName, String key) {
            for (NTBean itemBean : nInfoList) {
                try {
                    if (itemBean.mId == id && itemBean.packageName.equals(packageName)) {
                        nInfoList.remove(itemBean);
                        // Only the first entry with the same id and package is removed; breaking
                        // right after the removal stops the for-each before it iterates over the
                        // changed list.
                        break;
                    }
                } catch (Exception e) {
                }
            }
            notifyDataSetChanged();
        }

        public void clearAll() {
            nInfoList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int count = nInfoList.size();
            // The count is capped at 10, so rows past the tenth are never requested.
            return count > 10 ? 10 : count;
        }

        @Override
        public NTBean getItem(int i) {
            return nInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = nInflater.inflate(R.layout.layout_notification_item, viewGroup, false);
                holder = new ViewHolder();
                // The holder caches the two child groups once, and recycled rows reuse them.
                holder.contentView = view.findViewById(R.id.noti_content_view);
                holder.bigContentView = view.findViewById(R.id.noti_content_view_large);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            NTBean bean = nInfoList.get(i);
            // Both groups are emptied so a recycled row does not keep the previous notification's
            // view; bigContentView is never filled here.
            holder.contentView.removeAllViews();
            holder.bigContentView.removeAllViews();

            if (bean.viewSmall != null) {
                try {
                    // RemoteViews.apply inflates the notification's view against the row's parent;
                    // any failure leaves the row empty.
                    final View content = bean.viewSmall.apply(nContext, holder.contentView);
                    holder.contentView.addView(content);
                    final int color = getColor(content);
                    final boolean isSystem = isSystemView(content);
                    // A background that is not a ColorDrawable yields 0, as a fully transparent
                    // color does, and either one triggers recoloring.
                    if (isSystem || color == 0) {
                        traceView(content, isSystem);
                    }
                } catch (Exception e) {
                }
            }

            return view;
        }

        public int getColor(View view) {
            Drawable background = view.getBackground();

            if (background instanceof ColorDrawable) {
                return ((ColorDrawable) background).getColor();
            }
            return 0;

        }

        /**
         * Walks the tree depth-first and returns true at the first light-colored text, text1 or
         * title text, or icon image.
         */
        boolean isSystemView(View layout) {
            if (layout instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) layout;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (isSystemView(group.getChildAt(i))) {
                        return true;
                    }
                }
            } else if (layout instanceof TextView) {
                final TextView result = (TextView) layout;
                final int color = result.getCurrentTextColor();
                if (isLight(color))
                    return true;
                if (layout.getId() == android.R.id.text1)
                    return true;
                if (layout.getId() == android.R.id.title)
                    return true;
            } else if (layout instanceof ImageView) {
                if (layout.getId() == android.R.id.icon) {
                    return true;
                }
            } else if (layout instanceof ImageButton) {

            }
            return false;
        }

        // Perceived luminance above the threshold counts as light
        boolean isLight(int color) {
            // White (255,255,255) scores 255 and counts as light; mid gray (128,128,128) scores
            // 128 and does not.
            double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
            return luminance > 186;
        }

        /**
         * Turns every TextView black and tints non-icon images dark gray only when isSys is true;
         * images with the icon id keep their colors.
         */
        private void traceView(View layout, boolean isSys) {
            if (layout instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) layout;
                for (int i = 0; i < group.getChildCount(); i++) {
                    traceView(group.getChildAt(i), isSys);
                }
            } else if (layout instanceof TextView) {
                final TextView result = (TextView) layout;
                result.setTextColor(Color.BLACK);
            } else if (layout instanceof ImageView) {
                if (layout.getId() != android.R.id.icon) {
                    if (isSys)
                        ((ImageView) layout).setColorFilter(0xFF1a1a1a, PorterDuff.Mode.SRC_ATOP);
                }
            } else if (layout instanceof ImageButton) {
                ((ImageButton) layout).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            }
        }

        public static class ViewHolder {
            public ViewGroup contentView;
            public ViewGroup bigContentView;
        }
    }
}
