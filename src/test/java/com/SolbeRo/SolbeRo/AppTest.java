/*
 * Checks what the app's manifest declares, as Robolectric loads it for a test activity: the
 * package name, a label equal to the app_name string, the launcher and round icons, and a
 * NativeFilesActivity entry.
 */
package com.SolbeRo.SolbeRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void manifestNamesTheAppAndDeclaresNativeFilesActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageManager packageManager = activity.getPackageManager();
        ApplicationInfo app = activity.getApplicationInfo();

        assertEquals("com.SolbeRo.SolbeRo", activity.getPackageName());
        assertEquals(activity.getString(R.string.app_name), app.loadLabel(packageManager).toString());
        assertEquals(R.mipmap.app_icon, app.icon);
        assertEquals(R.mipmap.app_icon_round, app.roundIconRes);

        ActivityInfo[] activities = packageManager.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // orElseThrow fails the test when the activity is not declared at all.
        ActivityInfo nativeFiles = Arrays.stream(activities)
                .filter(info -> info.name.equals("ch.ateo.nativefiles.NativeFilesActivity"))
                .findFirst().orElseThrow();
        // Not exported, so other apps cannot start it, and only this app's own intents, such as
        // those NativeFiles sends, reach it.
        assertFalse(nativeFiles.exported);
    }
}
