/*
 * Tests the alarm plug-in end to end under Robolectric. Alarm.SetAlarm schedules alarms on the
 * shadow AlarmManager, and firing one runs AlarmBroadcastReceiver. The receiver then schedules the
 * next weekly time and, depending on whether AppActivity is in front and whether ads are showing,
 * starts the activity and posts a notification. Scheduled intents carry the extras W, ID and S,
 * and the receiver also takes H and M for the time. Every expected time is built from the current
 * clock, so the weekday rules hold on any day the tests run.
 */
package jp.briberel.makessei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import jp.briberel.makessei.activity.AppActivity;
import jp.briberel.makessei.alarm.Alarm;
import jp.briberel.makessei.alarm.AlarmBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
    private ActivityController<AppActivity> controller;
    private final Alarm alarm = new Alarm();
    private AlarmManager am;
    private NotificationManager nm;

    @Before
    public void setUp()
    {
        // Exact alarms are allowed in the shadow before each test, so that scheduling through
        // Alarm is permitted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller = Unity.start(Unity.launchIntent());
        // Initialize also creates the notification channel that the first test looks up.
        alarm.Initialize(controller.get());
        am = (AlarmManager) Unity.app().getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) Unity.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A Calendar moved by days from now, at h:m:00. */
    private static Calendar day(int days, int h, int m)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        // Milliseconds are left as they are, which is why assertAt compares whole seconds.
        c.set(Calendar.SECOND, 0);
        return c;
    }

    private void setAlarm(Calendar c, int id, String sound)
    {
        // Calendar months are 0-based but SetAlarm takes 1-based months, hence the +1.
        alarm.SetAlarm(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), id, sound);
    }

    /** Fires the next scheduled alarm and runs the receiver's six notification posts. */
    private void fireNext()
    {
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        // Five seconds of looper time let every delayed post from the receiver run before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static void assertAt(Calendar expected, long trigger)
    {
        // Both sides are cut to whole seconds, so a trigger at 07:30:00.999 matches an expected
        // 07:30:00.000.
        assertEquals(expected.getTimeInMillis() / 1000, trigger / 1000);
    }

    @Test
    public void setAlarmSchedulesTheNextWeeklyTimeAndCancelsById()
    {
        assertNotNull(nm.getNotificationChannel(Alarm.ChannelId));
        Calendar nextMonth = day(0, 6, 45);
        nextMonth.add(Calendar.MONTH, 1);
        setAlarm(day(-8, 7, 30), 1, "bell");
        setAlarm(nextMonth, 2, "chime");

        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // Eight days ago moves on two weeks, keeping weekday and time.
        ScheduledAlarm first = alarms.get(0).getTriggerAtMs() < alarms.get(1).getTriggerAtMs() ? alarms.get(0) : alarms.get(1);
        assertAt(day(6, 7, 30), first.getTriggerAtMs());
        Intent fired = shadowOf(first.operation).getSavedIntent();
        // W holds the weekday as Calendar.DAY_OF_WEEK, 1 to 7, which the receiver uses to work out
        // the next time.
        assertEquals(day(6, 7, 30).get(Calendar.DAY_OF_WEEK), fired.getIntExtra("W", 0));
        assertEquals(1, fired.getIntExtra("ID", 0));
        assertEquals("bell", fired.getStringExtra("S"));

        // Cancelling by id leaves the other alarm scheduled.
        alarm.CancelAlarm(1);
        alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertAt(nextMonth, alarms.get(0).getTriggerAtMs());
        assertEquals(2, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("ID", 0));

        // Setting id 2 again replaces its time and sound.
        setAlarm(day(2, 8, 0), 2, "gong");
        // Id 2 two days ahead is now the earliest alarm, so the sound on its intent shows the
        // replacement.
        assertEquals("gong", shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("S"));
    }

    @Test
    public void firingInTheBackgroundReschedulesLaunchesAndNotifies()
    {
        setAlarm(day(3, 7, 30), 3, "bell");
        // Pausing and stopping the activity makes the receiver treat the app as being in the
        // background.
        controller.pause().stop();
        fireNext();

        // The next one is set for the same weekday, and again carries the alarm's id and sound.
        ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
        // The next time is worked out from the current clock, not from the time that fired, so the
        // weekday three days ahead gives the same day(3) again.
        assertAt(day(3, 7, 30), next.getTriggerAtMs());
        assertEquals(3, shadowOf(next.operation).getSavedIntent().getIntExtra("ID", 0));

        Intent started = shadowOf(Unity.app()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started with the alarm's id as its ID extra, which is what
        // GetLaunchAlarmId later reads.
        assertEquals(3, started.getIntExtra("ID", -1));

        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Several posts still leave one notification, because each post reuses the alarm id as the
        // notification id.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(Alarm.ChannelId, n.getChannelId());
        assertEquals(0x7f06006a, n.getSmallIcon().getResId());
        assertEquals("セイが呼んでいます", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the app with the same ID extra.
        assertEquals(3, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("ID", -1));

        // A second alarm's notification opens the app with its own id.
        setAlarm(day(1, 7, 30), 7, "bell");
        // day(1) comes before day(3), so this fires alarm 7 and not the rescheduled alarm 3.
        fireNext();
        assertEquals(7, shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent().getIntExtra("ID", -1));
    }

    @Test
    public void firingWhileAdsShowNotifiesWithoutLaunching()
    {
        setAlarm(day(3, 7, 30), 5, "bell");
        controller.pause().stop();
        // SetShowAds is static and would outlive the test, so it is reset right after the firing.
        AppActivity.SetShowAds(true);
        fireNext();
        AppActivity.SetShowAds(false);

        assertNull(shadowOf(Unity.app()).getNextStartedActivity());
        // While ads show, only the launch is held back; the notification is still posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void firingInFrontOnlyReschedules()
    {
        setAlarm(day(3, 7, 30), 4, "bell");
        fireNext();

        // With the activity in front, the receiver only schedules the next time.
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        assertNull(shadowOf(Unity.app()).getNextStartedActivity());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void nextTimeRules()
    {
        AlarmBroadcastReceiver receiver = new AlarmBroadcastReceiver();
        // The same Intent is reused, and each putExtra of W overwrites the previous value.
        Intent weekly = new Intent().putExtra("ID", 5).putExtra("H", 6).putExtra("M", 15);
        // Today's weekday is never today again: a week ahead.
        receiver.onReceive(Unity.app(), weekly.putExtra("W", day(0, 0, 0).get(Calendar.DAY_OF_WEEK)));
        // Even when 6:15 today is still to come, today's weekday gives seven days ahead.
        assertAt(day(7, 6, 15), shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
        // Yesterday's weekday is six days ahead.
        receiver.onReceive(Unity.app(), weekly.putExtra("W", day(-1, 0, 0).get(Calendar.DAY_OF_WEEK)));
        assertAt(day(6, 6, 15), shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
        // Without W it is the next day.
        receiver.onReceive(Unity.app(), new Intent().putExtra("ID", 6).putExtra("H", 6).putExtra("M", 15));
        assertAt(day(1, 6, 15), shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
    }
}
