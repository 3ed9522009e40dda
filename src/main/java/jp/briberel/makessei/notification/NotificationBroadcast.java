/*
 * Handles the alarm broadcast from Notification. It reads the extras, reschedules the next
 * occurrence for repeating alarms, then shows a notification that opens the app's activity, unless
 * that activity is in the foreground. Rescheduling comes before every early return, so a repeat
 * keeps going even when no notification is shown. One of two helpers builds the notification,
 * chosen by API level; the only difference is whether a channel id is passed to the builder.
 */
package jp.briberel.makessei.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import jp.briberel.makessei.activity.AppActivity;

public class NotificationBroadcast extends BroadcastReceiver {
	private final String PackagePath = "jp.briberel.makessei";
	private final String ActivityPath = "jp.briberel.makessei.activity.AppActivity";
	@Override
	public void onReceive(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
    	Bundle bundle = intent.getExtras();
    	// Keys are the literal values of Notification's Extra constants. Bundle.getInt gives 0 for
    	// a missing key, so an intent without R is treated as not repeating.
    	int id = bundle.getInt("ID");
    	String title = bundle.getString("TITLE");
    	String text = bundle.getString("BODY");
    	int repeat = bundle.getInt("R");
    	String sound = bundle.getString("S");

    	if( repeat > 0 ) {
	    	int year = bundle.getInt("Y");
	    	int month = bundle.getInt("MO");
	    	int day = bundle.getInt("D");
	    	int hour = bundle.getInt("H");
	    	int minute = bundle.getInt("M");
	    	int second = bundle.getInt("C");

	    	Calendar calendarNow = Calendar.getInstance();
	    	calendarNow.setTimeInMillis(System.currentTimeMillis());
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.setTimeInMillis(System.currentTimeMillis());
	        // This is the time that just fired, with a 0-based month as Calendar needs.
	        calendar.set(year, month, day, hour, minute, second);
	    	// The do-while steps at least once and keeps stepping until the time is after now, so
	    	// missed occurrences are skipped. A daily 08:00 alarm delivered three days late at
	    	// 09:00 steps through three earlier 08:00s and lands on 08:00 tomorrow.
	    	do {
	    		switch (repeat) {
				case 1:
					calendar.add(Calendar.YEAR, 1);
					break;
				case 2:
					calendar.add(Calendar.MONTH, 1);
					break;
				case 3:
					// A week is stepped as 7 days, which keeps the weekday.
					calendar.add(Calendar.DATE, 7);
					break;
				case 4:
					calendar.add(Calendar.DATE, 1);
					break;
	    		}
	    	} while( calendar.after(calendarNow) == false );

	    	// calendar.get(MONTH) is already 0-based, which is what SetNotificationExe takes, so
	    	// no adjustment is made here, unlike in Notification.SetNotification.
	    	Notification.SetNotificationExe(context, id, title, text, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), repeat, sound);
    	}

		// Get application manifest for information about launcher icon
		ApplicationInfo info;
		try {
			// The manifest's app icon is decoded for the large icon. If the app info can't be
			// read, no notification is shown, though the repeat is already rescheduled.
			info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		int appIcon = info.icon;

		// アプリが表示された状態はNotification表示しない
		if (AppActivity.IsForeground())
			return;

		Class<?> cls = null;
		try {
			// The activity class is loaded by its name in ActivityPath to build the intent that
			// opens the app when the notification is tapped.
			cls = context.getClassLoader().loadClass(ActivityPath);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Intent appIntent = new Intent(context, cls);
		PendingIntent pIntent;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
			// From API 31 a mutability flag is required. With request code 0 and the same intent,
			// every notification shares one activity PendingIntent.
			pIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_MUTABLE);
		} else {
			pIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
		}


		// getIdentifier gives 0 when no notification_icon_solid drawable exists, and the helpers
		// then skip setSmallIcon.
		int smallIconId = context.getResources().getIdentifier(
			"notification_icon_solid", "drawable", context.getPackageName());

		// decodeResource returns null when the icon can't be decoded as a bitmap, and the helpers
		// then leave out the large icon.
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), appIcon);
		android.app.Notification notification = null;
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notification = SetNotificationUnderO(context, title, title, text, pIntent, smallIconId, bmp, sound);
		}else{
			notification = SetNotificationOverO(context, title, title, text, pIntent, smallIconId, bmp, sound);
		}
		Log.w("DevLog", "log:" + notification);
		Log.w("DevLog","sdkint:"+Build.VERSION.SDK_INT+" oid:"+Build.VERSION_CODES.O);

		// 通知
		NotificationManager notificationManager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with the alarm's id replaces a notification still shown from an earlier firing
		// of the same id.
		notificationManager.notify(id, notification);
	}
	private android.app.Notification SetNotificationUnderO(Context context, String ticker, String title, String text, PendingIntent pIntent, int resourceId, Bitmap bitmap, String soundName) {
		// Each helper returns null outside its API range. onReceive chooses between them by the
		// same test, so it never receives null from them.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			return null;
	    NotificationCompat.Builder builder =
	            new NotificationCompat.Builder(context)
	            .setDefaults(android.app.Notification.DEFAULT_VIBRATE)
	            .setTicker(ticker)              // 通知到達時のテロップ
	            .setContentTitle(title)         // Notificationのタイトル
	            .setContentText(text)           // Notificationのテキスト
	            .setAutoCancel(true)            // ユーザが触ったらNotificationを消す
	            .setWhen(0)                     // 通知時刻を指定（1970.1.1 00:00(UTC) からの経過時間）
	            .setContentIntent(pIntent);     // PendingIntent

	    if (resourceId != 0) {
	        builder.setSmallIcon(resourceId);
	    }
	    if (bitmap != null) {
	        builder.setLargeIcon(bitmap);
	    }

	    if (soundName != null) {
	    	// The sound is named by a raw resource and referenced by its numeric id. An unknown
	    	// name gives 0, which ends up in the URI as "/0".
	    	int res = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
	    	Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + res);
	    	builder.setSound(soundUri);
	    }

	    return builder.build();
	}
	private android.app.Notification SetNotificationOverO(Context context, String ticker, String title, String text, PendingIntent pIntent, int resourceId, Bitmap bitmap, String soundName) {
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
			return null;
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, Notification.ChannelId)
						.setDefaults(android.app.Notification.DEFAULT_VIBRATE)
						.setTicker(ticker)              // 通知到達時のテロップ
						.setContentTitle(title)         // Notificationのタイトル
						.setContentText(text)           // Notificationのテキスト
						.setAutoCancel(true)            // ユーザが触ったらNotificationを消す
						.setWhen(0)                     // 通知時刻を指定（1970.1.1 00:00(UTC) からの経過時間）
						.setContentIntent(pIntent);     // PendingIntent

		if (resourceId != 0) {
			builder.setSmallIcon(resourceId);
		}
		if (bitmap != null) {
			builder.setLargeIcon(bitmap);
		}

		// On API 26 and later the channel's sound settings apply, so the sound set on this builder
		// has no effect.
		if (soundName != null) {
			int res = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
			Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + res);
			builder.setSound(soundUri);
		}

		return builder.build();
	}

}
