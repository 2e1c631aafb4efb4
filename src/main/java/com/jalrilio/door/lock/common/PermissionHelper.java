/*
 * Classifies a runtime permission as permitted, ask, deny or disable, using the platform grant
 * check, the rationale flag and a first-time flag kept in the "lock_permission" preferences. Once
 * a caller stores false for the shared flag through firstTimeAskingPermission, a denial without
 * rationale reads as DISABLE instead of ASK.
 */
package com.jalrilio.door.lock.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionHelper
{
	public enum PermissionState
	{
		ASK , DENY , DISABLE , PERMITTED
	}

	/**
	 * Runtime permissions only exist from API 23; below that, every permission counts as granted
	 * and checkPermission returns PERMITTED.
	 */
	public static boolean shouldAskPermission()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	private static boolean shouldAskPermission(Context context,String permission)
	{
		return (shouldAskPermission() && PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, permission));
	}

	public static PermissionState checkPermission(Context context,String permission)
	{
		PermissionState permissionState = PermissionState.PERMITTED;
		if (shouldAskPermission(context, permission))
		{
			// When the permission is not granted, the context must be an Activity, or this cast
			// throws.
			if (((Activity) context).shouldShowRequestPermissionRationale(permission))
			{
				permissionState = PermissionState.DENY;
			}
			else 
			{				
				// This reads the shared flag, not the per-permission key written by the
				// three-argument overload.
				if (isFirstTimeAskingPermission(context))
				{
					permissionState = PermissionState.ASK;					
				}
				else
				{
					permissionState = PermissionState.DISABLE;				
				}	
			}
		} 
		return permissionState;
	}	

	/**
	 * Uses the permission name itself as the key, kept apart from the shared "ask_isFirstTime"
	 * key.
	 */
	public static void firstTimeAskingPermission(Context context,String permission, boolean isFirstTime){
		context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE).edit().putBoolean(permission, isFirstTime).apply();
	}	

	public static void firstTimeAskingPermission(Context context, boolean isFirstTime){
		context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE).edit().putBoolean("ask_isFirstTime", isFirstTime).apply();
	}

	public static boolean isFirstTimeAskingPermission(Context context){
		return context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE).getBoolean("ask_isFirstTime", true);
	}

	public static boolean isFirstTimeAskingPermission(Context context,String permission){
		return context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE).getBoolean(permission, true);
	}	
}
