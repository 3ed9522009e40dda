/*
 * Checks AppActivity's share of the Unity plug-ins under Robolectric: starting from the launcher
 * intent, the static foreground and ads flags, showing over the lock screen for intents that carry
 * an alarm ID, and the permission checks, requests and settings shortcut that PermissionCheck
 * makes through the activity. Each test starts a fresh activity with the shared Unity helper. The
 * ID extra, which is read only once, is what links an alarm to the launch it caused.
 */
package jp.briberel.makessei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import jp.briberel.makessei.activity.AppActivity;
import jp.briberel.makessei.permissioncheck.PermissionCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
    @Test
    public void launcherStartsAppActivityAndTracksForeground()
    {
        Intent launch = Unity.launchIntent();
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<AppActivity> controller = Unity.start(launch);
        // IsForeground is read statically, without the instance, and follows the lifecycle: true
        // after resume, false after pause, whether or not stop follows.
        assertTrue(AppActivity.IsForeground());
        controller.pause();
        assertFalse(AppActivity.IsForeground());
        controller.resume();
        assertTrue(AppActivity.IsForeground());
        controller.pause().stop();
        assertFalse(AppActivity.IsForeground());
    }

    @Test
    public void alarmLaunchShowsOverLockScreenAndIdIsReadOnce()
    {
        ActivityController<AppActivity> controller = Unity.start(Unity.launchIntent().putExtra("ID", 3));
        AppActivity activity = controller.get();
        // An ID extra makes the activity show over the lock screen, and any wake lock taken during
        // the launch has already been released by the time setup ends.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(3, activity.GetLaunchAlarmId());
        // The first read consumes the ID; later reads return -1 until a new intent brings another.
        assertEquals(-1, activity.GetLaunchAlarmId());

        activity.ClearAlarmFlags();
        // ClearAlarmFlags takes effect only once the main looper runs, so the looper is idled
        // before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).getShowWhenLocked());

        // A new intent delivered to the running activity is handled like a fresh alarm launch,
        // lock-screen flag and ID included.
        controller.newIntent(new Intent().putExtra("ID", 5));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertEquals(5, activity.GetLaunchAlarmId());

        AppActivity.SetShowAds(true);
        assertTrue(AppActivity.IsShowAds());
        AppActivity.SetShowAds(false);
        assertFalse(AppActivity.IsShowAds());
    }

    @Test
    public void plainLaunchHasNoAlarmId()
    {
        AppActivity activity = Unity.start();
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertEquals(-1, activity.GetLaunchAlarmId());
    }

    @Test
    public void permissionStatesRequestsAndSettings()
    {
        AppActivity activity = Unity.start();
        shadowOf(Unity.app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(Unity.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionCheck check = new PermissionCheck();
        check.Initialize(activity);

        // Permission types are numbers: 0 is the camera and 3 is audio recording. The answer is 1
        // for granted, 2 for denied and -1 for an unknown type such as 7.
        assertEquals(1, check.GetPermissionState(0));
        assertEquals(2, check.GetPermissionState(3));
        assertEquals(-1, check.GetPermissionState(7));
        // From Android 12 the storage types always count as granted.
        assertEquals(1, check.GetPermissionState(1));
        assertEquals(1, check.GetPermissionState(2));

        check.RequesetPermission(3);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A request counts as running only for the type that was asked for, and only until the
        // activity receives the result.
        assertTrue(check.IsRequesetPermissionRunning(3));
        assertFalse(check.IsRequesetPermissionRunning(0));
        // The result is given to the activity, and the running flag clears, so the activity passes
        // it on to PermissionCheck.
        activity.onRequestPermissionsResult(0, new String[]{ Manifest.permission.RECORD_AUDIO }, new int[]{ PackageManager.PERMISSION_DENIED });
        assertFalse(check.IsRequesetPermissionRunning(3));

        check.OpenApplicationSettings();
        Intent settings = shadowOf(Unity.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's own details page through a package: URI.
        assertEquals("package:jp.briberel.makessei", settings.getDataString());
    }
}
