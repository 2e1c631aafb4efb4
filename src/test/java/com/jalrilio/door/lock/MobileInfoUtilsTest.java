/*
 * Checks how MobileInfoUtils.isAdvance and its title and message getters react to the reported
 * maker and to the settings screens the package manager can resolve. An unknown maker gives -1,
 * and a known maker with no screen installed gives 0. Each screen found raises the count, and the
 * boolean argument decides whether the found screen is also launched. Each test sets the maker
 * through ShadowBuild and registers screens on a plain activity's shadow package manager.
 */
package com.jalrilio.door.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.jalrilio.door.lock.common.MobileInfoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

public class MobileInfoUtilsTest extends LockTestSupport {
    private Activity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void install(String packageName, String className) {
        // addActivityIfNotPresent makes an intent for this component resolvable, so isAdvance's
        // lookup finds the screen.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, className));
    }

    @Test
    public void anUnknownMakerGivesMinusOne() {
        ShadowBuild.setManufacturer("Acme");
        assertEquals(-1, MobileInfoUtils.isAdvance(activity, true));
        assertEquals("Enable App to run in backgound", MobileInfoUtils.getTitle(-1));
    }

    @Test
    public void aMakerScreenIsProbedAndOpenedOnlyWithAutoStart() {
        ShadowBuild.setManufacturer("xiaomi");
        assertEquals(0, MobileInfoUtils.isAdvance(activity, true));
        assertEquals("Enable app to run in backgound", MobileInfoUtils.getTitle(0));

        install("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        assertEquals(1, MobileInfoUtils.isAdvance(activity, false));
        // With false nothing is launched, so the shadow's queue of started activities stays empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, MobileInfoUtils.isAdvance(activity, true));
        // With true the found screen is started, and the started intent names the registered
        // package.
        assertEquals("com.miui.securitycenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Activate Auto Start", MobileInfoUtils.getTitle(1));
    }

    @Test
    public void theSecondScreenGivesTwoAndTheCombinedText() {
        ShadowBuild.setManufacturer("HUAWEI");
        install("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        assertEquals(1, MobileInfoUtils.isAdvance(activity, false));
        assertEquals("Enable App in Protected Apps", MobileInfoUtils.getTitle(1));
        install("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        // Registering a second component in the same package raises the result to 2, and getTitle
        // and getMessage give the combined text for that count.
        assertEquals(2, MobileInfoUtils.isAdvance(activity, false));
        assertEquals("Activate Protected Apps & Auto Start", MobileInfoUtils.getTitle(2));
        assertEquals(" Lock screen requires to be enabled in 'Protected Apps'  & Allow app to 'Auto start' to function properly",
                MobileInfoUtils.getMessage(2));
    }
}
