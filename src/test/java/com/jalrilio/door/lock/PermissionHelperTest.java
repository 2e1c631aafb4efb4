/*
 * Walks PermissionHelper.checkPermission through its states for the camera permission on a plain
 * Robolectric activity. It gives ASK while the first-time flag holds and DISABLE once that flag is
 * cleared and no rationale is due. It gives DENY when the shadow package manager says a rationale
 * should be shown, and PERMITTED once the application grants the permission. The second test
 * checks that the first-time flag is kept per permission name, apart from the general flag.
 */
package com.jalrilio.door.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.jalrilio.door.lock.common.PermissionHelper;
import com.jalrilio.door.lock.common.PermissionHelper.PermissionState;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PermissionHelperTest extends LockTestSupport {
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void givesAskThenDisableDenyWithARationaleAndPermittedOnceGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(PermissionState.ASK, PermissionHelper.checkPermission(activity, CAMERA));
        // Clearing the general first-time flag is what turns ASK into DISABLE, as the permission
        // is still not granted.
        PermissionHelper.firstTimeAskingPermission(activity, false);
        assertEquals(PermissionState.DISABLE, PermissionHelper.checkPermission(activity, CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals(PermissionState.DENY, PermissionHelper.checkPermission(activity, CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals(PermissionState.PERMITTED, PermissionHelper.checkPermission(activity, CAMERA));
    }

    @Test
    public void firstTimeFlagsAreStoredPerPermissionAndShared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.firstTimeAskingPermission(activity, CAMERA, false);
        assertFalse(PermissionHelper.isFirstTimeAskingPermission(activity, CAMERA));
        assertTrue(PermissionHelper.isFirstTimeAskingPermission(activity, Manifest.permission.READ_CONTACTS));
        assertTrue(PermissionHelper.isFirstTimeAskingPermission(activity));
    }
}
