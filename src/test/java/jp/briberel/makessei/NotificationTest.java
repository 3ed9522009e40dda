/*
 * Robolectric tests that drive the plugin's Notification class through a launched AppActivity.
 * They check alarms in the shadow AlarmManager and posted notifications in the shadow
 * NotificationManager. setUp starts the activity and initializes the plugin on it before any test
 * runs. Firing an alarm and then idling the main looper lets the plugin post the notification and,
 * for repeating ones, schedule the next alarm, which the tests then peek at.
 */
package jp.briberel.makessei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import jp.briberel.makessei.activity.AppActivity;
import jp.briberel.makessei.notification.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private ActivityController<AppActivity> controller;
    private final Notification notification = new Notification();
    private AlarmManager am;
    private NotificationManager nm;
    private ShadowNotificationManager posted;

    @Before
    public void setUp()
    {
        // Set before the activity starts, so the shadow reports exact alarms as allowed for every
        // scheduling call in the test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller = Unity.start(Unity.launchIntent());
        // JUnit builds a new test instance per test, so this field and its initialization are
        // fresh each time.
        notification.Initialize(controller.get());
        am = (AlarmManager) Unity.app().getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) Unity.app().getSystemService(Context.NOTIFICATION_SERVICE);
        posted = shadowOf(nm);
    }

    /** Schedules id 7 from the given time as SetNotification does, fires it, returns the next trigger and cancels. */
    private long fire(Calendar from, int repeat)
    {
        // Passes Calendar's zero-based month unchanged, whereas SetNotification in the tests below
        // is given month plus one.
        Notification.SetNotificationExe(Unity.app(), 7, "title", "body", from.get(Calendar.YEAR), from.get(Calendar.MONTH),
                from.get(Calendar.DATE), from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND), repeat, null);
        // The alarm must be fired and the looper idled before peeking again, or the rescheduled
        // alarm would not exist yet.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
        // Cancelling id 7 leaves no alarm behind, so each call in a loop starts from an empty
        // schedule.
        notification.CancelNotification(7);
        // Returns whole seconds, to match how expected times are compared, and -1 when nothing was
        // rescheduled, as with repeat 0.
        return next == null ? -1 : next.getTriggerAtMs() / 1000;
    }

    @Test
    public void scheduleCancelAndClear()
    {
        assertNotNull(nm.getNotificationChannel(Notification.ChannelId));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 2);
        notification.SetNotification(1, "one", "first", at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DATE), 9, 0, 0, 0, "bell");
        // Scheduling id 2 twice must replace the 8:00 alarm with the 10:00 one; with id 1
        // cancelled, exactly one alarm remains.
        notification.SetNotification(2, "old", "old", at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DATE), 8, 0, 0, 0, "bell");
        notification.SetNotification(2, "two", "second", at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DATE), 10, 0, 0, 0, "bell");
        notification.CancelNotification(1);

        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        assertEquals(at.getTimeInMillis() / 1000, alarms.get(0).getTriggerAtMs() / 1000);
        // The stored month extra is zero-based even though SetNotification received month plus
        // one.
        assertEquals(at.get(Calendar.MONTH), shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra(Notification.ExtraMonth, -1));

        controller.pause().stop();
        shadowOf(am).fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Notification shown = posted.getNotification(2);
        assertEquals("two", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("second", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(Notification.ChannelId, shown.getChannelId());
        assertEquals(0x7f06006a, shown.getSmallIcon().getResId());

        notification.ClearReceivedNotification();
        assertTrue(posted.getAllNotifications().isEmpty());
    }

    @Test
    public void firingRepeatsByItsStepAndNotOtherwise()
    {
        controller.pause().stop();
        Calendar from = Calendar.getInstance();
        // One minute in the past, so the alarm is already due when fired.
        from.add(Calendar.MINUTE, -1);
        assertEquals(-1, fire(from, 0));
        assertNotNull(posted.getNotification(7));

        // Pairs of field and amount indexed by repeat: repeat 1 adds a year, 2 a month, 3 seven
        // days and 4 one day; repeat 3 reads indices 4 and 5.
        int[] steps = { Calendar.YEAR, 1, Calendar.MONTH, 1, Calendar.DATE, 7, Calendar.DATE, 1 };
        for (int repeat = 1; repeat <= 4; repeat++)
        {
            Calendar expected = (Calendar) from.clone();
            expected.add(steps[2 * repeat - 2], steps[2 * repeat - 1]);
            assertEquals(expected.getTimeInMillis() / 1000, fire(from, repeat));
        }
    }

    @Test
    public void repeatsSkipMissedOccurrencesAndMonthEndsClamp()
    {
        Calendar now = Calendar.getInstance();
        Calendar from = Calendar.getInstance();
        // Starting three days ago plus a minute, the daily times two days ago and yesterday have
        // passed, so the next one is three days after the start, one minute from now.
        from.add(Calendar.DATE, -3);
        from.add(Calendar.MINUTE, 1);
        Calendar expected = (Calendar) from.clone();
        expected.add(Calendar.DATE, 3);
        assertEquals(expected.getTimeInMillis() / 1000, fire(from, 4));

        // From 31 January, each month lands on the 28th of February and keeps that day.
        from.set(now.get(Calendar.YEAR) - 1, Calendar.JANUARY, 31, 10, 0, 0);
        // Expects 10:00 on the 28th of this month, or of next month once that moment has passed;
        // on 15 May that is 28 May.
        expected = (Calendar) now.clone();
        expected.set(Calendar.DATE, 28);
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        if (!expected.after(now)) expected.add(Calendar.MONTH, 1);
        assertEquals(expected.getTimeInMillis() / 1000, fire(from, 2));
    }
}
