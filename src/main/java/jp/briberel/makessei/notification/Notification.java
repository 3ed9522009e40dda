/*
 * Schedules local notifications as exact alarm-clock alarms that fire a broadcast to
 * NotificationBroadcast. Every field is packed into intent extras, so the receiver can build the
 * notification and reschedule repeats without this object. Initialize must run before the instance
 * methods, since it stores the activity and, on API 26 and later, creates the channel the receiver
 * posts to. Alarms are keyed by id: scheduling an id again replaces its alarm, and
 * CancelNotification removes it.
 */
package jp.briberel.makessei.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.Calendar;

public class Notification {
	public static final String ChannelId = "channel_alarm";
	public static final String ChannelName = "通知";
	/**
	 * NotificationBroadcast reads these extras back by the same literal strings, so a change here
	 * must be made there too.
	 */
	public static final String ExtraId ="ID";
	public static final String ExtraTitle = "TITLE";
	public static final String ExtraBody = "BODY";
	public static final String ExtraYear = "Y";
	public static final String ExtraMonth = "MO";
	public static final String ExtraDay = "D";
	public static final String ExtraHour = "H";
	public static final String ExtraMinute = "M";
	public static final String ExtraSecond = "C";
	public static final String ExtraRepeat= "R";
	public static final String ExtraSound= "S";
	/**
	 * The ids 1 to 4 match the cases of the receiver's switch that steps to the next occurrence. 0
	 * means the alarm is not rescheduled.
	 */
	public enum Repeat{
		None(0),
		Year(1),
		Month(2),
		Week(3),
		Day(4);
		private final int id;
		Repeat(int id) {this.id = id;}
		public int getInt() {return id;}
	}
	private Activity activity;

    private final String PostNotificationsPermission = "android.permission.POST_NOTIFICATIONS";

    public void Initialize( Activity _activity ) {
		activity = _activity;
		InitializeChannel(activity);
    }
	public void SetNotification( int id, String title, String text, int year, int month, int day,
								int hour, int minute, int second, int repeat, String sound ) {
		// Callers pass a 1-based month, e.g. 12 for December, and Calendar wants a 0-based one, so
		// 11 is passed on. SetNotificationExe and the extras work with the 0-based value.
		SetNotificationExe(activity.getApplicationContext(), id, title, text, year, month - 1, day, hour, minute, second, repeat, sound);
	}
	public static void SetNotificationExe(Context context, int id, String title, String text, int year, int month, int day,
										  int hour, int minute, int second, int repeat, String sound) {
    	Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(year, month, day, hour, minute, second);
    	Intent intent = new Intent(context, NotificationBroadcast.class);
    	intent.putExtra(ExtraId,id);
    	intent.putExtra(ExtraTitle, title);
    	intent.putExtra(ExtraBody, text);
    	intent.putExtra(ExtraYear,year);
    	intent.putExtra(ExtraMonth,month);
    	intent.putExtra(ExtraDay,day);
		intent.putExtra(ExtraHour,hour);
    	intent.putExtra(ExtraMinute,minute);
    	intent.putExtra(ExtraSecond,second);
    	intent.putExtra(ExtraRepeat,repeat);
    	intent.putExtra(ExtraSound,sound);

		// The request code is the id, so each id maps to its own alarm. Intent matching ignores
		// extras, which lets CancelNotification find it with a bare intent; FLAG_UPDATE_CURRENT puts
		// this call's extras in.
		PendingIntent operation = getPendingIntentBroadcast(context, id, intent);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// setAlarmClock fires at the calendar's exact wall-clock millisecond. The null show-intent
		// attaches no activity to the system's alarm display.
		am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null), operation);
	}
	public void CancelNotification( int id ){
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Context context = activity.getApplicationContext();
		Intent intent = new Intent(context, NotificationBroadcast.class);
		PendingIntent operation = getPendingIntentBroadcast(context, id, intent);
		am.cancel(operation);
		// Cancelling the PendingIntent as well means a later getBroadcast for this id creates a
		// fresh one.
		operation.cancel();
	}
	public void ClearReceivedNotification() {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// This removes notifications already shown, not alarms still scheduled.
		notificationManager.cancelAll();
	}

	// channelを初期化（Android 8.0以上のみ実際に動作、他は無視される）
    private void InitializeChannel(Context context) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
    		return;

		// On API 33 and later the notification permission is requested with request code 0, unless
		// the system says a rationale should be shown first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,PostNotificationsPermission)) {
				activity.requestPermissions(new String[]{PostNotificationsPermission}, 0);
			}
		}
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The receiver builds notifications with ChannelId on API 26 and later, so this channel
        // must exist before the first alarm fires.
        NotificationChannel channel = new NotificationChannel(ChannelId, ChannelName,NotificationManager.IMPORTANCE_DEFAULT);

		// スクリーンにロックの際に表示するものの設定
		channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
		
        notificationManager.createNotificationChannel(channel);
    }
	private static PendingIntent getPendingIntentBroadcast( Context context, int id, Intent intent) {
		// From API 31 a mutability flag is required. FLAG_UPDATE_CURRENT replaces the extras of a
		// PendingIntent already held for the same id.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
			return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

	}
}
