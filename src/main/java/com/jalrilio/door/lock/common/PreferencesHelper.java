/*
 * Process-wide cache of the lock-screen settings kept in the default SharedPreferences. The single
 * instance loads every value into fields once through reloadPref, and the getters return those
 * cached fields. Each setter updates its field and writes its key synchronously with commit. The
 * background setters also pass the new image to ImageHelper.loadCache. Writes made to these
 * preferences by other code are not visible through the getters until reloadPref runs again.
 */
package com.jalrilio.door.lock.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class PreferencesHelper implements PrefConstants {
    private SharedPreferences mPref;
    private Context context;

    /**
     * These initial values are the defaults that reloadPref passes to each read, so changing one
     * here changes what a fresh install sees.
     */
    private boolean isLockEnabled = true;
    private boolean isEmergencyEnabled = true;
    private boolean is24 = true;
    private boolean isSound = true;
    private boolean isVibrate = true;
    private boolean isRandomLock = false;
    private boolean isNotification = false;
    private int timeTextColor = -1;
    private int dateTextColor = -1;
    private int lockTextColor = -1;
    private int passcodeThemeColor = -1;
    private String bg_path = null;
    private int bgId = 0;
    private String pinPassword = "";
    private boolean isUpgrade = false;
    /**
     * Created lazily by getInstance and then reused for the rest of the process.
     */
    private static PreferencesHelper _instance;
	private boolean hasFingerPrint = false;
	/**
	 * -1 means no secure lock, because isSecuredLockEnabled tests for a value of 0 or above.
	 */
	int lockStyle = -1;
	private int networkColor = -1;
	private int batteryColor = -1;
    private boolean isShowTime = true;
	private boolean isShowNetwork = true;
	private boolean isNoBack = true;
	private int doorId = 0;
	private boolean isShowBattery = true;
    private boolean useFingerprint = false;
    private boolean lockHomeKey = false;

    /**
     * isUpgrade and hasFingerPrint are computed before reloadPref because reloadPref uses them as
     * defaults. If the package lookup fails, isUpgrade stays false.
     */
    private PreferencesHelper(Context context){
        mPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        this.context = context;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// True when the app was updated after it was first installed. For example, an install
			// followed by an update gives true, while a fresh install has equal times and gives
			// false.
			isUpgrade = packageInfo.firstInstallTime < packageInfo.lastUpdateTime;
		} catch (Exception e) {
		}
		hasFingerPrint = FingerPrintManager.canUseFingerprint(context);
		reloadPref();
    }

    public static PreferencesHelper getInstance(Context context) {
        if(_instance == null){
            // Holds the application context rather than the caller's, so the long-lived instance
            // does not keep an Activity alive.
            _instance = new PreferencesHelper(context.getApplicationContext());
        }
        return _instance;
    }

    /**
     * Each key is read with the current field as its default, so a missing key leaves the field
     * unchanged.
     */
    public void reloadPref() {
        lockHomeKey = mPref.getBoolean("pref_lock_homekey", isUpgrade);
        useFingerprint = mPref.getBoolean("pref_use_fingerprint", hasFingerPrint);
        isLockEnabled = mPref.getBoolean("door_pref_key_lock", isLockEnabled);
		// Legacy flag. When it is set, the style is forced to 0, and setLockStyle writes 0 and
		// clears the flag, so this conversion happens only once.
		boolean isPinLockScreen = mPref.getBoolean("door_pref_key_pin_lock_screen", false);
		lockStyle = mPref.getInt("door_pref_key_sec_lock_style", -1);
		if (isPinLockScreen) {
			lockStyle = 0;
			setLockStyle(lockStyle);
        }
        isEmergencyEnabled = mPref.getBoolean("door_pref_key_emergency_exit",
                isEmergencyEnabled);
        isRandomLock = mPref.getBoolean("door_pref_key_isRandomLock",
                isRandomLock);
        is24 = mPref.getBoolean("door_pref_key_format", is24);
        bgId = mPref.getInt("door_pref_key_bg",
                bgId);
        passcodeThemeColor = mPref.getInt("door_pref_key_passcodeThemeColor", passcodeThemeColor);
        timeTextColor = mPref.getInt("door_pref_key_timeTextColor",
                timeTextColor);
        dateTextColor = mPref.getInt("door_pref_key_dateTextColor",
                dateTextColor);
        lockTextColor = mPref.getInt("door_pref_key_lockTextColor",
                lockTextColor);
        bg_path = mPref.getString("door_pref_key_bg_path",
                bg_path);
        isNotification = mPref.getBoolean("pref_show_notification", isNotification);
        pinPassword = mPref.getString("door_pref_key_passcode",
                pinPassword);
        isSound = mPref.getBoolean("door_pref_key_sound", isSound);
        isVibrate = mPref.getBoolean("door_pref_key_vibrate", isVibrate);

        isEmergencyEnabled = mPref.getBoolean("door_pref_key_emergency_exit",
                isEmergencyEnabled);
        isShowTime = mPref.getBoolean("door_pref_key_show_time", isShowTime);
		isShowNetwork = mPref.getBoolean("door_pref_key_show_network",
				isShowNetwork);
        isRandomLock = mPref.getBoolean("door_pref_key_isRandomLock",
                isRandomLock);
        is24 = mPref.getBoolean("door_pref_key_format", is24);
        bgId = mPref.getInt("door_pref_key_bg",
        		bgId);
		doorId = mPref.getInt("door_pref_key_pendant",
				doorId);
		isNoBack = mPref.getBoolean("door_pref_key_no_back", isNoBack);
		isShowBattery = mPref.getBoolean("door_pref_key_key_battery",
				isShowBattery);
		batteryColor = mPref.getInt("door_pref_key_battery_color", batteryColor);
		networkColor = mPref.getInt("door_pref_key_network_color",
				networkColor);
		bg_path = mPref.getString("door_pref_key_bg_path",
				bg_path);
    }

    public void setNotification(boolean show){
        isNotification = show;
        // commit writes synchronously on the calling thread, so the value is on disk when the
        // setter returns.
        mPref.edit().putBoolean("pref_show_notification", show).commit();
    }

    public boolean isNotificationEnabled(){
        return isNotification;
    }

    public boolean isLockEnabled() {
        return isLockEnabled;
    }

    public boolean isSound() {
        return isSound;
    }

    public boolean isVibrate() {
        return isVibrate;
    }

    public void setVibrate(boolean vibrate){
        isVibrate = vibrate;
        mPref.edit().putBoolean("door_pref_key_vibrate", vibrate).commit();
    }

    public void setSound(boolean sound){
        isSound = sound;
        mPref.edit().putBoolean("door_pref_key_sound", sound).commit();
    }

    public void setLockEnabled(boolean enable){
        isLockEnabled = enable;
        mPref.edit().putBoolean("door_pref_key_lock", enable).commit();
    }

    /**
     * Any non-negative style counts as secured; -1, the default when the key is absent, means
     * none.
     */
    public boolean isSecuredLockEnabled(){
		return lockStyle >= 0;
	}

	public int getLockStyle() {
    	return lockStyle;
	}

	public void setLockStyle(int style){
    	lockStyle = style;
		// Clears the legacy pin flag at the same time, so the next reloadPref does not force the
		// style back to 0.
		mPref.edit().putInt("door_pref_key_sec_lock_style", style).putBoolean("door_pref_key_pin_lock_screen", false).commit();
	}

	public boolean isPatternHidden() {
		return false;
	}

    public boolean isEmergencyEnabled() {
        return isEmergencyEnabled;
    }

    public void setEmergencyEnabled(boolean enabled) {
        isEmergencyEnabled = enabled;
        mPref.edit().putBoolean("door_pref_key_emergency_exit", enabled).commit();
    }

    public boolean isIs24() {
        return is24;
    }

    public void setIs24(boolean is24) {
        this.is24 = is24;
        mPref.edit().putBoolean("door_pref_key_format", is24).commit();
    }

    /**
     * Returns -1 whenever the no-background flag is set, which is the default, regardless of the
     * stored id.
     */
    public int getBgId(){
		if(isNoBack){
			return -1;
		}
        return bgId;
    }

    public void setPasscodeThemeColor(int color){
        passcodeThemeColor = color;
        mPref.edit().putInt("door_pref_key_passcodeThemeColor", color).commit();
    }

    public int getPasscodeThemeColor(){
        return  passcodeThemeColor;
    }

    /**
     * Choosing an id clears the stored path in both the field and the preferences, so getBgIdPath
     * returns null afterwards.
     */
    public void setBgId(int bgId){
        this.bgId = bgId;
        bg_path = null;
		mPref.edit().putInt("door_pref_key_bg", bgId).putString("door_pref_key_bg_path", null).commit();
		ImageHelper.loadCache(context, bgId);
    }

    public String getBgIdPath(){
        return  bg_path;
    }

    /**
     * Setting a path does not change bgId; the path and the id are stored under separate keys.
     */
    public void setBgPath(String bg_path){
        this.bg_path = bg_path;
        mPref.edit().putString("door_pref_key_bg_path", bg_path).commit();
		ImageHelper.loadCache(context, bg_path);
    }

    public int getTimeTextColor() {
        return timeTextColor;
    }

    public int getDateTextColor() {
        return dateTextColor;
    }

    public void setDateTextColor(int dateTextColor) {
        this.dateTextColor = dateTextColor;
        mPref.edit().putInt("door_pref_key_dateTextColor", dateTextColor).commit();
    }

    public void setTimeTextColor(int timeTextColor) {
        this.timeTextColor = timeTextColor;
        mPref.edit().putInt("door_pref_key_timeTextColor", timeTextColor).commit();
    }

    public int getLockTextColor() {
        return lockTextColor;
    }

    public void setLockTextColor(int lockTextColor) {
        this.lockTextColor = lockTextColor;
        mPref.edit().putInt("door_pref_key_lockTextColor", lockTextColor).commit();
    }

    public boolean isRandomLock() {
        return isRandomLock;
    }

    public void setRandomLock(boolean isRandomLock) {
        this.isRandomLock = isRandomLock;
        mPref.edit().putBoolean("door_pref_key_isRandomLock", isRandomLock).commit();
    }

    public String getPinPassword() {
        return pinPassword;
    }

    public void setPinPassword(String pinPassword) {
        this.pinPassword = pinPassword;
        mPref.edit().putString("door_pref_key_passcode", pinPassword).commit();
    }

    /**
     * Read straight from preferences on every call rather than cached. Returns null when no
     * pattern has been stored.
     */
    public char[] getPattern() {
        String pass = mPref.getString("door_pref_key_pattern", null);
        return pass != null ? pass.toCharArray() : null;
    }

    public void setPattern(char[] pattern) {
        // A null pattern stores null, which removes the key, so a later getPattern returns null.
        mPref.edit().putString("door_pref_key_pattern", pattern == null ?  null : new String(pattern)).commit();
    }

	public boolean isShowNetwork() {
		return isShowNetwork;
	}

	public void setShowNetwork(boolean show) {
		this.isShowNetwork = show;
		mPref.edit().putBoolean("door_pref_key_show_network", show).commit();
	}

	public boolean isNoBackground() {
		return isNoBack;
	}

	public void setNoBackground(boolean noBackground) {
		isNoBack = noBackground;
		mPref.edit().putBoolean("door_pref_key_no_back", noBackground).commit();
	}

	public int getDoorId(){
		return doorId;
	}

	public void setDoor(int door){
		doorId = door;
		mPref.edit().putInt("door_pref_key_pendant", door).commit();
	}

	public boolean isShowBattery() {
		return isShowBattery;
	}

	public void setShowBattery(boolean show) {
		isShowBattery = show;
		mPref.edit().putBoolean("door_pref_key_key_battery", show).commit();
	}

	public int getNetworkColor() {
		return networkColor;
	}

	public boolean isShowTime() {
		return isShowTime;
	}

	public void setShowTime(boolean show) {
		this.isShowTime = show;
		mPref.edit().putBoolean("door_pref_key_show_time", show).commit();
	}

	public void setNetworkColor(int color) {
		this.networkColor = color;
		mPref.edit().putInt("door_pref_key_network_color", color).commit();
	}

	public int getBatteryColor() {
		return batteryColor;
	}

	public void setBatteryColor(int color) {
		this.batteryColor = color;
		mPref.edit().putInt("door_pref_key_battery_color", color).commit();
	}

	/**
	 * When never set, defaults to whatever fingerprint availability was detected at construction.
	 */
	public boolean canUseFingerprint() {
        return useFingerprint;
    }

    public void setCanUseFingerprint(boolean use) {
        useFingerprint = use;
        mPref.edit().putBoolean("pref_use_fingerprint", use).commit();
    }

    /**
     * When never set, defaults to true only if the app had been updated since install.
     */
    public boolean canLockHomeKey() {
        return lockHomeKey;
    }

    public void setCanLockHomeKey(boolean lock) {
        lockHomeKey = lock;
        mPref.edit().putBoolean("pref_lock_homekey", lock).commit();
    }
}
