// The start: does the Unity scripts' part and no more. Robolectric launches AppActivity as the
// launcher would; a few plug-in classes are then created, initialised with it and called, and
// what they return is printed. Run: mvn -q test -Dtest=StartExample
package jp.briberel.makessei;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.Arrays;

import jp.briberel.makessei.activity.AppActivity;
import jp.briberel.makessei.alarm.Alarm;
import jp.briberel.makessei.audiomanager.AudioManager;
import jp.briberel.makessei.battery.Battery;
import jp.briberel.makessei.savedatapath.SaveDataPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        // The launch intent comes from the package manager, as a home-screen tap would, so it
        // names whichever activity the manifest marks as the launcher.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives create, start, postCreate and resume, so the activity is in front before
        // any plug-in is initialised with it.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        System.out.println("launched " + launch.getComponent().getClassName());
        System.out.println("AppActivity.IsForeground() = " + AppActivity.IsForeground());
        // A plain launch carries no ID extra; ActivityTest expects -1 in that case.
        System.out.println("GetLaunchAlarmId() = " + activity.GetLaunchAlarmId());

        AudioManager audio = new AudioManager();
        audio.Initialize(activity);
        audio.SetVolume(0, 0.5f);
        System.out.println("AudioManager.GetVolume(0) after SetVolume(0, 0.5) = " + audio.GetVolume(0));

        Battery battery = new Battery();
        battery.Initialize(activity);
        // Battery learns the state only from this broadcast, so a charging status with level 57
        // should print state 1 and level 57, as DeviceTest expects.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57));
        // Broadcast delivery is queued on the main looper; without idling it, Battery would still
        // hold its earlier values.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("Battery.BatteryState() = " + battery.BatteryState() + ", BatteryLevel() = " + battery.BatteryLevel());
        // After Finalize, later battery broadcasts no longer change what Battery reports.
        battery.Finalize();

        SaveDataPath paths = new SaveDataPath();
        paths.Initialize(activity);
        // Writing null makes the next read fall back to a fixed default instead of a path.
        paths.WriteStartSaveDataPath(null);
        System.out.println("SaveDataPath.ReadStartSaveDataPath() after null = " + paths.ReadStartSaveDataPath());
        System.out.println("SaveDataPath.GetStoragePaths() = " + Arrays.toString(paths.GetStoragePaths()));

        // Exact alarms are allowed in the shadow alarm manager first, so that Alarm is permitted
        // to schedule one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Alarm alarm = new Alarm();
        alarm.Initialize(activity);
        // The month is 1-based here, so 12 is December; a time already past is moved on by whole
        // weeks, as AlarmTest shows.
        alarm.SetAlarm(2026, 12, 1, 7, 30, 3, "bell");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is read back as the platform's next alarm clock, which holds the time SetAlarm
        // chose.
        System.out.println("Alarm.SetAlarm(2026, 12, 1, 7:30, id 3) next fires at " + new java.util.Date(am.getNextAlarmClock().getTriggerTime()));
    }
}
