/*
 * Tests the device plug-ins, each initialised with a freshly started AppActivity. Backlight and
 * Battery change the activity window's brightness and flags, and Battery also keeps the last state
 * and level from battery broadcasts. Clipboard writes the primary clip, and HapticsVibrate and
 * Vibrate drive the default vibrator. Broadcasts and delayed work run on the main looper, so the
 * tests advance it to see their effect.
 */
package jp.briberel.makessei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.WindowManager;

import java.time.Duration;

import jp.briberel.makessei.activity.AppActivity;
import jp.briberel.makessei.backlight.Backlight;
import jp.briberel.makessei.battery.Battery;
import jp.briberel.makessei.clipboard.Clipboard;
import jp.briberel.makessei.hapticsvibrate.HapticsVibrate;
import jp.briberel.makessei.vibrate.Vibrate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    private AppActivity activity;

    @Before
    public void setUp()
    {
        activity = Unity.start();
    }

    private ShadowVibrator vibrator()
    {
        // The shadow of the default vibrator records the last duration and pattern played on it.
        return shadowOf(((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator());
    }

    private static void battery(int status, int level)
    {
        Unity.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level));
        // The receiver only runs when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backlightOffDimsAndOnRestoresTheSavedBrightness()
    {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // A known brightness is set before Initialize so that the restore can be checked against
        // it.
        attributes.screenBrightness = 0.7f;
        activity.getWindow().setAttributes(attributes);
        Backlight backlight = new Backlight();
        backlight.Initialize(activity);

        // Off sets the brightness to 0, and on puts back the 0.7 the window had before.
        backlight.SetBacklight(false);
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        backlight.SetBacklight(true);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void batteryStateAndLevelFollowTheBroadcastUntilFinalize()
    {
        Battery battery = new Battery();
        battery.Initialize(activity);
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 57);
        // The status maps to a state: charging 1, full 2, not charging 0, unknown -1. The level is
        // passed on as it came.
        assertEquals(1, battery.BatteryState());
        assertEquals(57, battery.BatteryLevel());
        battery(BatteryManager.BATTERY_STATUS_FULL, 100);
        assertEquals(2, battery.BatteryState());
        assertEquals(100, battery.BatteryLevel());
        battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 80);
        assertEquals(0, battery.BatteryState());
        battery(BatteryManager.BATTERY_STATUS_UNKNOWN, 80);
        assertEquals(-1, battery.BatteryState());

        battery.EnableDisplaySleep(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        battery.EnableDisplaySleep(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        battery.Finalize();
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 20);
        // After Finalize the broadcast no longer reaches Battery, so the level stays at the last
        // value received, 80.
        assertEquals(80, battery.BatteryLevel());
    }

    @Test
    public void clipboardHoldsTheLastText()
    {
        Clipboard clipboard = new Clipboard();
        clipboard.Initialize(activity);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.SetText("first");
        clipboard.SetText("second");
        // Each SetText replaces the whole primary clip rather than adding an item.
        assertEquals("second", cm.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.SetText("");
        assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void hapticsPlayAtOnceOrAfterTheDelay()
    {
        // Amplitude control is switched on before Initialize, and the haptics are then reported as
        // supported.
        vibrator().setHasAmplitudeControl(true);
        HapticsVibrate haptics = new HapticsVibrate();
        haptics.Initialize(activity);
        assertTrue(haptics.IsSupported());

        haptics.PlayOneShot(100, 128, 0);
        // A delay of 0 plays at once.
        assertEquals(100, vibrator().getMilliseconds());
        haptics.PlayOneShot(250, 64, 200);
        // With a 200 ms delay nothing has played yet, so the last duration is still the 100 ms
        // one.
        assertEquals(100, vibrator().getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(250, vibrator().getMilliseconds());

        haptics.PlayWaveForm(new long[]{ 0, 50, 100 }, new int[]{ 0, 255, 0 });
        // The waveform's timings reach the vibrator unchanged; the amplitudes are not checked
        // here.
        assertArrayEquals(new long[]{ 0, 50, 100 }, vibrator().getPattern());
    }

    @Test
    public void vibrateDropsACallWhileOneRuns() throws InterruptedException
    {
        Vibrate vibrate = new Vibrate();
        vibrate.Initialize(activity);
        long start = SystemClock.uptimeMillis();
        vibrate.Vibrate(300);
        // This second call comes while the first 300 ms are still running, so it is dropped.
        vibrate.Vibrate(500);
        // Calls are dropped until the running one's 300 ms are over; the clock moves 100 ms a try.
        Unity.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            vibrate.Vibrate(500);
            return vibrator().getMilliseconds() == 500;
        });
        assertEquals(500, vibrator().getMilliseconds());
        // More than 300 ms of clock time passed before a 500 ms call was accepted.
        assertTrue(SystemClock.uptimeMillis() - start > 300);
    }
}
