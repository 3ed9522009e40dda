/*
 * Handles an alarm broadcast in three steps. It first schedules the next occurrence: a weekly
 * alarm when the intent has a "W" extra, otherwise one for the same time the next day. It then
 * reads the app icon and stops if AppActivity reports it is in the foreground. Otherwise it starts
 * AppActivity with the alarm id unless ads are showing, and posts the same notification six times
 * at one-second intervals under that id. Each posting replaces the one before and plays its sound
 * again.
 */
package jp.briberel.makessei.alarm;

import android.app.AlarmManager;
import android.app.Notification;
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
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.safedk.android.utils.Logger;

import java.util.Calendar;

import jp.briberel.makessei.activity.AppActivity;

public class AlarmBroadcastReceiver extends BroadcastReceiver{

    private final String PackagePath = "jp.briberel.makessei";
    private final String ActivityPath = PackagePath + ".activity.AppActivity";

    @Override
    public void onReceive(Context context, Intent intent) {

        PackageManager pkgManager = context.getPackageManager();
        Bundle bundle = intent.getExtras();

        // Bundle.getInt returns 0 when "ID" is absent, and both the notification id and the
        // PendingIntent request code use this value.
        int request_code = bundle.getInt("ID");
        String soundPath = bundle.getString("S");

        // for Weekly
        if (intent.getIntExtra("W", Integer.MIN_VALUE) != Integer.MIN_VALUE)
        {
            SetNextAlarm(context, intent);
        }
        // for Situation
        else {
            SetNextSituationAlarm(context, intent);
        }

        ApplicationInfo ai;
        try {
            ai = pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The next alarm is already scheduled at this point, so a failed lookup skips only the
            // launch and the notification.
            return;
        }
        int appIcon = ai.icon;

        // While the activity is resumed, nothing is launched or posted for this alarm.
        if (AppActivity.IsForeground()) return;

        Intent packageIntent = new Intent();
        packageIntent.setClassName(PackagePath, ActivityPath);

        // create a pending intent for launching app
        packageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Starting an activity from a receiver context needs NEW_TASK. SINGLE_TOP lets an instance
        // already on top get the id through onNewIntent.
        packageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        packageIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // -1 when the broadcast has no id, which AppActivity treats as not an alarm launch.
        packageIntent.putExtra("ID", intent.getIntExtra("ID", -1));

        try {
            // Any exception from the start is dropped so that the notification is still posted.
            if (!AppActivity.IsShowAds()) safedk_Context_startActivity(context, packageIntent);
        }catch (Exception e) {}

        PendingIntent pendingIntent = getPendingIntentActivity(context, request_code, packageIntent);

        // getIdentifier returns 0 when no such drawable exists, and SetNotification then leaves
        // the small icon unset.
        int icon = context.getResources().getIdentifier("notification_icon_solid", "drawable", context.getPackageName());

        // decodeResource returns null when the icon cannot be decoded as a bitmap, and the large
        // icon is then skipped.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appIcon);

        // 1秒ごとに再生数だけ通知
        final int playCount = 6;
        // The delays are 0, 1000, 2000, 3000, 4000 and 5000 ms. The runnables run on the looper of
        // the thread that called onReceive.
        for (int i = 0; i < playCount; ++i) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Notification notification = SetNotification(context, "アラーム", "アラーム", "セイが呼んでいます", pendingIntent, icon, largeIcon, soundPath);

                    Log.w("Taro", "log:" + notification);
                    Log.w("Taro", "sdkint:" + Build.VERSION.SDK_INT + " oid:" + Build.VERSION_CODES.O);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Reusing request_code as the notification id makes each posting replace the
                    // earlier one instead of stacking.
                    notificationManager.notify(request_code, notification);
                }
            }, i * 1000);
        }
    }

    private PendingIntent getPendingIntentActivity(Context context, int request_code, Intent intent)
    {
        PendingIntent pendingIntent;
        // Each alarm id has its own request code, so a notification opens the app with its own id.
        if (Build.VERSION.SDK_INT >= 31)
        {
            pendingIntent = PendingIntent.getActivity(context, request_code, intent, PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(context, request_code, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        return pendingIntent;
    }

    /**
     * setWhen(0) gives the notification a fixed timestamp, and setAutoCancel removes it when it is
     * tapped.
     */
    private Notification SetNotification(Context context, String ticker, String title, String text, PendingIntent pendingIntent, int icon, Bitmap largeIcon, String soundPath)
    {
        NotificationCompat.Builder builder;

        // 8以上の場合チャンネルの作成が必要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the channel id that Alarm.InitializeChannel registers.
            builder = new NotificationCompat.Builder(context, Alarm.ChannelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // タップするとキャンセルされる
        builder.setDefaults(Notification.DEFAULT_VIBRATE).setTicker(ticker)
                .setContentTitle(title)// 一行目のテキスト
                .setContentText(text)// 二行目のテキスト
                .setAutoCancel(true)
                // 通知時間
                .setWhen(0)
                .setContentIntent(pendingIntent);

        // 小さい方のアイコン
        if (icon != 0) builder.setSmallIcon(icon);

        // 大きい方のアイコン
        if (largeIcon != null) builder.setLargeIcon(largeIcon);

        // 音声(uri)：res/raw から引っ張ってくる
        if (soundPath != null)
        {
            // The raw resource is looked up by name, and its numeric id goes into the
            // android.resource URI.
            int sound = context.getResources().getIdentifier(soundPath, "raw", context.getPackageName());
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
            builder.setSound(soundUri);
        }

        // 通知の作成
        return builder.build();
    }

    /**
     * Rebuilds the weekly alarm from the "W", "H" and "M" extras for the next matching weekday.
     */
    private void SetNextAlarm(Context context, Intent i)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // 次の週も同じアラームを登録する
        Bundle bundle = i.getExtras();
        int week = bundle.getInt("W");
        int h = bundle.getInt("H");
        int m = bundle.getInt("M");

        // A difference of zero or less means the weekday is today or already past this week. For
        // example, today Wednesday (4) and target Monday (2) gives -2 + 7 = 5 days, and the same
        // weekday gives 7.
        int diff = week - calendar.get(Calendar.DAY_OF_WEEK);
        if (diff == 0 || diff < 0)
        {
            diff += 7;
        }
        calendar.add(Calendar.DATE, diff);
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND, 0);

        // The new intent carries only the weekday, hour and minute. The request code is the old
        // "ID", so the alarm replaces the one with the same id.
        i = new Intent(context, AlarmBroadcastReceiver.class);
        i.putExtra("W", week);
        i.putExtra("H", h);
        i.putExtra("M", m);
        PendingIntent pi = getPendingIntentBroadcast(context, bundle.getInt("ID"), i);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null), pi);
    }

    private void SetNextSituationAlarm(Context context, Intent i)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // 次も同じアラームを登録する
        Bundle bundle = i.getExtras();
        int h = bundle.getInt("H");
        int m = bundle.getInt("M");

        // Always schedules the alarm for tomorrow at h:m, whatever the time is now.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND, 0);

        i = new Intent(context, AlarmBroadcastReceiver.class);
        i.putExtra("H", h);
        i.putExtra("M", m);
        PendingIntent pi = getPendingIntentBroadcast(context, bundle.getInt("ID"), i);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null), pi);
    }

    /**
     * Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent is returned with its earlier
     * extras unchanged.
     */
    private PendingIntent getPendingIntentBroadcast(Context context, int request_code, Intent i) {
        PendingIntent pi;

        if (Build.VERSION.SDK_INT >= 31) {
            pi = PendingIntent.getBroadcast(context, request_code, i, PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, request_code, i, PendingIntent.FLAG_IMMUTABLE);
        }

        return pi;
    }

    /**
     * Writes a fixed log line, then starts the activity; a null intent returns without starting
     * anything.
     */
    static public void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
