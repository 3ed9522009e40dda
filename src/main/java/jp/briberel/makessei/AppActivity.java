/*
 * Lets the Unity player activity be launched by an alarm, marked by a non-negative integer "ID"
 * intent extra, and show over the lock screen with the screen turned on. onCreate and onNewIntent
 * store that ID and add the window flags. Callers read the ID once through GetLaunchAlarmId, then
 * call ClearAlarmFlags to drop the flags. Static fields expose foreground state and an ads switch
 * without needing an instance.
 */
package jp.briberel.makessei;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class AppActivity extends UnityPlayerActivity {
	
	/**
	 * One mask, so exactly these flags are added on alarm launch and removed again by the
	 * runnable.
	 */
	private final int ALARM_LAUNCH_FLAGS = 
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			;
	
	/**
	 * Bound to the thread that constructs the activity, so posted flag changes run on that thread.
	 */
	private final Handler handler = new Handler();
	private Runnable runnable;
	
	private int launchAlarmId = -1;		// 起動アラームID(未起動時-1)
	
	private static boolean isForeground = false;	// アプリがフォアグラウンドか？
	private static boolean isShowAds	= false;		// 広告を表示するかどうか

	/**
	 * コンストラクタ
	 */
	public AppActivity()
	{
		super();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.w("Alex", "isShowAds :" + (IsShowAds() ? "true" : "false" ));
  
        Intent intent = getIntent();
	    // A missing extra gives -1, so a normal launch records no alarm.
	    launchAlarmId = intent.getIntExtra("ID", -1);
	    if ( launchAlarmId >= 0 )
	    {
		    PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		   
		    // The wake lock is held only while adding the flags; it wakes the screen and keeps it
		    // lit briefly after release.
		    final PowerManager.WakeLock disableScreenLock = powerManager.newWakeLock(
				    PowerManager.SCREEN_DIM_WAKE_LOCK | 
				    PowerManager.ACQUIRE_CAUSES_WAKEUP | 
				    PowerManager.ON_AFTER_RELEASE,
				    "disableLock");
		    disableScreenLock.acquire();
		    getWindow().addFlags(ALARM_LAUNCH_FLAGS);
		    disableScreenLock.release();	
	    }
	    
	    runnable = new Runnable() 
	    {
	    	public void run() 
	    	{
	    		getWindow().clearFlags(ALARM_LAUNCH_FLAGS);
	    		handler.removeCallbacks(runnable);
	    	}
	    };
    }
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    // A new intent without the extra resets the ID to -1, discarding any unread ID.
	    launchAlarmId = intent.getIntExtra("ID", -1);
	   
	    if ( launchAlarmId >= 0 )
	    {
		    getWindow().addFlags(ALARM_LAUNCH_FLAGS);
	    }
	}
	
	/**
	 * 起動アラームIDを取得
	 * <p>取得後はIDをリセット(-1)
	 */
	public int GetLaunchAlarmId()
	{
		// Read-once: after a launch with ID 3, the first call returns 3 and later calls return -1.
		int ret = launchAlarmId;
		launchAlarmId = -1; 
		
		return ret;
	}

	/**
	 * アラーム起動用のフラグ解除
	 */
	public void ClearAlarmFlags()
	{
		handler.post(runnable);
	}
	
	/**
	 * 広告を表示するか
	 * @param enable
	 */
	public static void SetShowAds(boolean enable) { isShowAds = enable; }
	
	@Override
    protected void onResume()
    {
        super.onResume();
        // True only from onResume until the next onPause or onStop.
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
	 * アプリがフォアグラウンドかどうか
	 * @return true:フォアグラウンド false:それ以外
	 */
	public static boolean IsForeground() { return isForeground; }

	/**
	 *広告を表示するか
	 * @return true:表示する false:表示しない
	 */
	public static boolean IsShowAds() { return isShowAds; }
}
