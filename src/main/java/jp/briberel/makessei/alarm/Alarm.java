/*
 * Schedules a repeating alarm as an exact alarm-clock broadcast to AlarmBroadcastReceiver and
 * cancels it again, using the alarm id as the PendingIntent request code. Initialize must run
 * first, because both SetAlarm and CancelAlarm use the activity it stores. Initialize also creates
 * the notification channel that the receiver posts to.
 */
package jp.briberel.makessei.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class Alarm
{
    public static final String ChannelId = "channel_wakealarm";
    public static final String ChannelName = "アラーム";

    private Activity activity;

    public void Initialize(Activity a) {
        InitializeChannel(a);

        this.activity = a;
    }

    /**
     * month is 1-based and is converted to Calendar's 0-based month. The chosen time's weekday,
     * hour and minute are sent to the receiver, which schedules the following alarms.
     */
    public void SetAlarm(int y, int month, int d, int h, int minute, int id, String soundPath)
    {
        Calendar calendar = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        calendar.set(y, month - 1, d, h, minute, 0);
        // Moves forward in whole weeks until the time is strictly after now, keeping the weekday.
        // If the date is Monday 07:00 and it is now Monday 08:00, the alarm moves to next Monday
        // 07:00.
        while(calendar.compareTo(now) <= 0) { calendar.add(Calendar.DAY_OF_MONTH, 7); }

        // The alarm id is also the request code. CancelAlarm matches on it and the receiver class;
        // extras are ignored when matching, so FLAG_UPDATE_CURRENT puts this call's extras in.
        int request_code = id;

        Intent intent = new Intent(activity.getApplicationContext(), AlarmBroadcastReceiver.class);
        // These are the resolved values. The receiver takes the presence of "W" as the sign of a
        // weekly alarm.
        intent.putExtra("W", calendar.get(Calendar.DAY_OF_WEEK));
        intent.putExtra("H", calendar.get(Calendar.HOUR_OF_DAY));
        intent.putExtra("M", calendar.get(Calendar.MINUTE));
        intent.putExtra("ID", id);
        intent.putExtra("S", soundPath);

        PendingIntent pendingintent;

        // From API 31 a PendingIntent must state its mutability, so one of the two flags is always
        // given.
        if (Build.VERSION.SDK_INT >= 31) {
            pendingintent = PendingIntent.getBroadcast(activity.getApplicationContext(), request_code, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingintent = PendingIntent.getBroadcast(activity.getApplicationContext(), request_code, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // A null show intent leaves the system with no activity to open from its alarm-clock
        // display.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null), pendingintent);
    }

    public void CancelAlarm(int id)
    {
        int request_code = id;

        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= 31) {
            // With no update or no-create flag this returns the existing matching PendingIntent,
            // or makes a new one if none exists.
            pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), request_code, new Intent(activity.getApplicationContext(), AlarmBroadcastReceiver.class), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), request_code, new Intent(activity.getApplicationContext(), AlarmBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        }

        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, as well as the alarm, keeps later getBroadcast
        // calls for this id from returning the old instance.
        pendingIntent.cancel();
    }

    private void InitializeChannel(Context context)
    {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(ChannelId, ChannelName, NotificationManager.IMPORTANCE_DEFAULT);

        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Creating a channel whose id already exists does not add a second one, so Initialize may
        // run more than once.
        notificationManager.createNotificationChannel(channel);
    }
}
