/*
 * Runs the Unity player and, when it is started with an "ID" extra of 0 or more, lets itself
 * appear over the lock screen and wakes the screen. That id is held until GetLaunchAlarmId reads
 * it and resets it to -1. ClearAlarmFlags later removes the lock-screen permission through a
 * runnable posted to a handler. Static flags record whether the activity is in the foreground and
 * whether ads are showing, and other classes read them without an instance. A set of pending
 * permission names loses each name once a permission result arrives for it.
 */
package jp.briberel.makessei.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.HashSet;

public class AppActivity extends UnityPlayerActivity
{
    /**
     * Set true in onResume and false in both onPause and onStop, so it is true only while the
     * activity is resumed.
     */
    private static boolean isForeground = false;
    private static boolean isShowAds = false;

    /**
     * Used only below API 27, in place of setShowWhenLocked. The same constant is added and
     * cleared, so the runnable undoes exactly what onCreate or onNewIntent added.
     */
    private final int ALARM_LAUNCH_FLAGS =
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    /**
     * Bound to the looper of the thread that builds the activity, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private Runnable runnable;
    /**
     * -1 means no alarm launch; any value of 0 or more is an alarm id.
     */
    private int launchAlarmId = -1;

    /**
     * Entries are removed in onRequestPermissionsResult; this class never adds any.
     */
    public HashSet<String> runningPermissionRequest = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        launchAlarmId = intent.getIntExtra("ID", -1);

        if (launchAlarmId >= 0)
        {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // The lock is released straight after the window setup. ACQUIRE_CAUSES_WAKEUP turns
            // the screen on when the lock is acquired, and ON_AFTER_RELEASE keeps it lit for a
            // short time after release.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myapp:disableLock");

            // スクリーンロック解除
            wakeLock.acquire();

            // 画面ロック上からの起動を許可
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
            } else {
                // 上記APIの代替手段
                Window win = getWindow();
                win.addFlags(ALARM_LAUNCH_FLAGS);
            }

            wakeLock.release();
        }

        // Built once per activity instance so that ClearAlarmFlags and the removeCallbacks call
        // below refer to the same object.
        runnable = new Runnable() {
            @Override
            public void run() {
                // 画面ロック上の起動を許可をオフ
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(false);
                } else {
                    // 上記の代替手段
                    Window win = getWindow();
                    win.clearFlags(ALARM_LAUNCH_FLAGS);
                }

                // Drops any further copies still queued by repeated ClearAlarmFlags calls.
                handler.removeCallbacks(runnable);
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Reached when an existing instance receives the launch intent, for example through the
        // receiver's single-top start. It overwrites any id not yet read and sets the lock-screen
        // flags without a wake lock.
        launchAlarmId = intent.getIntExtra("ID", -1);

        if (launchAlarmId >= 0) {
            // 画面ロック上からの起動を許可
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
            } else {
                // 上記APIの代替手段
                Window win = getWindow();
                win.addFlags(ALARM_LAUNCH_FLAGS);
            }
        }
    }

    /**
     * Read-once: a second call returns -1 until a new intent carries an id.
     */
    public int GetLaunchAlarmId()
    {
        int retId = launchAlarmId;
        launchAlarmId = -1;
        return retId;
    }

    public void ClearAlarmFlags() { handler.post(runnable); }

    public static void SetShowAds(boolean isShow) { isShowAds = isShow; }
    public static boolean IsShowAds() { return isShowAds; }
    public static boolean IsForeground() { return isForeground; }

    @Override
    protected void onResume()
    {
        super.onResume();

        isForeground = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        isForeground = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        isForeground = false;
    }

    /**
     * パーミッションのリクエストに対するコールバック関数.
     *
     * @param requestCode  リクエストコード.
     * @param permissions　パーミッション文字列の配列.
     * @param grantResults　パーミッション結果.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Each listed permission is removed whether or not it was granted; grantResults is not
        // read.
        for (int i = 0; i < permissions.length; i++) {
            runningPermissionRequest.remove(permissions[i]);
        }
    }
}
