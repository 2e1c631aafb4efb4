/*
 * Detects the device manufacturer and, for a fixed set of manufacturer names, checks whether that
 * vendor's background or auto-start settings screens are installed, launching them when asked.
 * isAdvance builds one explicit Intent per candidate screen and checks it with isIntentExist. It
 * launches the screen through a catch-all startActivity wrapper only when the screen resolves and
 * autoStart is set, then turns the results into a type code. getTitle and getMessage map that same
 * code, together with the manufacturer, to dialog text.
 */
package com.jalrilio.door.lock.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MobileInfoUtils {
	/**
	 * Raw manufacturer string from the platform; each branch below compares it case-insensitively,
	 * so differences in letter case do not matter.
	 */
	private static String getMobileType() {
		return Build.MANUFACTURER;
	}
	/**
	 * True only for a non-null Intent that the package manager resolves to an activity, so
	 * launching is attempted only for screens actually installed on this device.
	 */
	public static boolean isIntentExist(Context context, Intent intent) {
		return intent != null
				&& context.getPackageManager().resolveActivity(intent, 0) != null;
	}
	/**
	 * Any exception from the launch, such as ActivityNotFoundException or SecurityException, is
	 * swallowed and reported as false, so a missing or protected vendor screen never crashes the
	 * caller.
	 */
	public static boolean startActivity(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same catch-all behaviour as the two-argument overload, taking an Activity.
	 */
	public static boolean startActivity(Activity context, Intent intent, int requestCode) {
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Returns -1 for an unknown manufacturer, 0 when no background/auto-start screen
	// was found, otherwise a value from 1 to 3 depending on which screens exist.
	public static int isAdvance(final Activity context, boolean autoStart) {
		// The first probe in a branch reuses this Intent, and later probes replace it with a fresh
		// one, so a component set for one screen never carries over to the next.
		Intent mIntent = new Intent();
		boolean isShow = false;
		// ret stays -1 unless a second-level screen resolves and sets it to 2 or 3; otherwise the
		// final step derives 1 or 0 from isShow.
		int ret = -1;
		if (getMobileType().equalsIgnoreCase("HUAWEI")) {
			ComponentName componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(componentName);
			if (isIntentExist(context, mIntent)){
				if(autoStart) {
					startActivity(context, mIntent, 1);
				}
				isShow = true;
			}

			// If this second screen resolves, ret becomes 2 whatever happened to the first. For
			// example, first present and second absent gives 1, first absent and second present
			// gives 2, and neither present gives 0.
			String cmd = "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity";
			ComponentName component = ComponentName.unflattenFromString(cmd);
			mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(component);
			if (isIntentExist(context, mIntent)){
				ret = 2;
				if(autoStart) {
					startActivity(context, mIntent);
				}
			}
		} else if (getMobileType().equalsIgnoreCase("Xiaomi")) {
			ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(componentName);
			if (isIntentExist(context, mIntent)) {
				if(autoStart) {
					startActivity(context, mIntent);
				}
				isShow = true;
			}
		} else if (getMobileType().equalsIgnoreCase("Letv")) {
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setAction("com.letv.android.permissionautoboot");
			if (isIntentExist(context, mIntent)) {
				if(autoStart) {
					startActivity(context, mIntent);
				}
				isShow = true;
			}
		} else if (getMobileType().equalsIgnoreCase("samsung")) {
			// Up to three screens are probed in turn, and later results win. With autoStart set,
			// every screen that resolves is launched one after another.
			ComponentName componentName = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity ");
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(componentName);
			if (isIntentExist(context, mIntent)) {
				if(autoStart) {
					startActivity(context, mIntent);
				}
				isShow = true;
			} else {
				isShow = false;
			}

			String cmd = "com.samsung.android.sm/.ui.ram.RamActivity";
			ComponentName component = ComponentName.unflattenFromString(cmd);
			mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(component);
			if (isIntentExist(context, mIntent)){
				ret = 2;
				if(autoStart) {
					startActivity(context, mIntent);
				}
			}

			// When this third screen resolves, ret becomes 3, replacing a 2 from the previous
			// probe.
			cmd = "com.samsung.android.sm /.app.dashboard.SmartManagerDashBoardActivity ";
			component = ComponentName.unflattenFromString(cmd);
			mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(component);
			if (isIntentExist(context, mIntent)) {
				ret = 3;
				if (autoStart) {
					startActivity(context, mIntent);
				}
			}
		} else if (getMobileType().equalsIgnoreCase("vivo")) {
			String cmd = "com.iqoo.secure/.safeguard.PurviewTabActivity";
			ComponentName component = ComponentName.unflattenFromString(cmd);
			mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(component);
			if (isIntentExist(context, mIntent)) {
				if(autoStart) {
					startActivity(context, mIntent);
				}
				isShow = true;
			}
		} else if (getMobileType().equalsIgnoreCase("Meizu")) {
			String cmd = "com.meizu.safe/.permission.PermissionMainActivity";
			ComponentName component = ComponentName.unflattenFromString(cmd);
			mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(component);
			if (isIntentExist(context, mIntent)) {
				if(autoStart) {
					startActivity(context, mIntent);
				}
				isShow = true;
			}

			// Both screens set the same flag, so either one resolving yields 1. With autoStart
			// set, both may be launched.
			cmd = "com.meizu.safe/.permission.SmartBGActivity";
			component = ComponentName.unflattenFromString(cmd);
			mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(component);
			if (isIntentExist(context, mIntent)) {
				if(autoStart) {
					startActivity(context, mIntent);
				}
				isShow = true;
			}

		} else if (getMobileType().equalsIgnoreCase("OPPO")) {
			String cmd = "com.oppo.safe/.permission.startup.StartupAppListActivity";
			ComponentName component = ComponentName.unflattenFromString(cmd);
			mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(component);
			if (isIntentExist(context, mIntent)) {
				if(autoStart) {
					startActivity(context, mIntent);
				}
				isShow = true;
			}

		}else if (getMobileType().equalsIgnoreCase("ulong")) {
			ComponentName componentName = new ComponentName("com.yulong.android.coolsafe",
					".ui.activity.autorun.AutoRunListActivity");
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setComponent(componentName);
			if (isIntentExist(context, mIntent)) {
				if (autoStart) {
					startActivity(context, mIntent);
				}
				isShow = true;
			}
		} else {
			// An unrecognised manufacturer returns -1 at once, without probing or launching
			// anything.
			return -1;
		}
		// Only reached with -1 when no second-level screen resolved. A branch where any screen
		// resolved returns 1, and one where none did returns 0.
		if(ret == -1) {
			ret = isShow ? 1 : 0;
		}
		return ret;
	}

	/**
	 * Type 0 always gets the generic title. For the first listed manufacturer, type 1 gets one
	 * title and any other nonzero type, such as 2 or 3, gets the combined one. Unlisted
	 * manufacturers fall back to a generic title.
	 */
	public static String getTitle(int type){
		if(type == 0) {
			return "Enable app to run in backgound";
		}
		final String strBrand = getMobileType();
		if (strBrand.equalsIgnoreCase("HUAWEI")){
			return type == 1 ? "Enable App in Protected Apps" : "Activate Protected Apps & Auto Start";
		} else if (strBrand.equalsIgnoreCase("Xiaomi")) {
			return "Activate Auto Start";
		}
		return "Enable App to run in backgound";
	}

	/**
	 * Follows the same branching as getTitle: type 0 short-circuits to the generic text, and
	 * nonzero types pick a message by manufacturer, with the generic message for any other.
	 */
	public static String getMessage(int type){
		if(type == 0) {
			return "System may kill Lock Screen App,Please allow this app to run in background to secure your device from Snoopers,Ignore if already enabled";
		}
		final String strBrand = getMobileType();
		if (strBrand.equalsIgnoreCase("HUAWEI")){
			return type == 1 ? "Lock screen requires to be enabled in 'Protected Apps' to function properly" : " Lock screen requires to be enabled in 'Protected Apps'  & Allow app to 'Auto start' to function properly";
		} else if (strBrand.equalsIgnoreCase("Xiaomi")) {
			return "System may kill Lock Screen App,Please allow this auto start app to run in background to secure your device from Snoopers";
		} else if (strBrand.equalsIgnoreCase("OPPO")) {
			return "System may kill Lock Screen App,Please allow this auto start app to run in background to secure your device from Snoopers";
		}
		return "System may kill Lock Screen App,Please allow this app to run in background to secure your device from Snoopers,Ignore if already enabled";
	}
}
