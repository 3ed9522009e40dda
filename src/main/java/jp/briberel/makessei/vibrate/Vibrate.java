/*
 * Runs one-shot vibrations on the default vibrator, using the VibratorManager service on Android
 * 12 and later and the older Vibrator service before that. Initialize must run before Vibrate. A
 * flag turns away new requests until the main thread clears it after the requested duration.
 */
package jp.briberel.makessei.vibrate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Vibrate {
    private Vibrator    vibrator;
    /**
     * True while a vibration is running; calls made during that time are ignored, so Vibrate(200)
     * followed by Vibrate(100) 50 ms later gives only the first.
     */
    private boolean     isVibrate;

    public Vibrate() {
    }

    public void Initialize(final Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager    =   (VibratorManager)activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator                           =   vibratorManager.getDefaultVibrator();
        }
        else {
            vibrator                =   (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
    
	public void Vibrate(final int miliSeconds) {

	    if (!isVibrate) {
            // UIスレッドからの処理として実行を待機するメインHandler
            final Handler handler = new Handler(Looper.getMainLooper());

            // サブスレッドの生成
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Set before the task is queued so a second call arriving right away is turned away.
            isVibrate   =   true;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Android 8 and later take a VibrationEffect; older versions use the
                    // duration-only call.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        VibrationEffect vibrationEffect =   VibrationEffect.createOneShot(miliSeconds, VibrationEffect.DEFAULT_AMPLITUDE);

                        vibrator.vibrate(vibrationEffect);
                    }
                    else
                    {
                        vibrator.vibrate(miliSeconds);
                    }

                    // 終了処理（UIスレッド）: vibrate returns at once, so the flag clears when the
                    // vibration ends.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isVibrate   =   false;
                        }
                    }, miliSeconds);
                }
            });
            // Lets the queued task finish and then ends the executor's thread.
            executor.shutdown();
        }
	}
}
