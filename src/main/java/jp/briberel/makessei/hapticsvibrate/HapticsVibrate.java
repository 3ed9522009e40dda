/*
 * Plays vibrations for Unity through one Vibrator that Initialize must look up before any other
 * method is called. IsSupported reports amplitude control, and the Play methods build a
 * VibrationEffect and play it at once or after a delay.
 */
package jp.briberel.makessei.hapticsvibrate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public class HapticsVibrate {
	private Vibrator vibrator;
    public void Initialize( Activity activity ) {
        // From API 31 the vibrator is VibratorManager's default one; older levels use the legacy
        // vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager =
                    (VibratorManager) activity.getSystemService(
                            Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) activity.getSystemService(
                    Context.VIBRATOR_SERVICE);
        }
    }
    public boolean IsSupported() {
        boolean resp = false;
        // Below API 26 this reports false without querying the vibrator.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            resp = vibrator.hasAmplitudeControl();
        }
        return resp;
    }
    public void PlayOneShot( long duration, int amplitude, int delayTime ) {
    	final VibrationEffect effect = VibrationEffect.createOneShot(duration, amplitude);
    	// delayTime is in milliseconds. The effect is built before the delay, so a bad duration or
    	// amplitude fails at call time rather than inside the posted runnable.
    	if( delayTime > 0 ) {
	    	Handler handler = new Handler();
	    	handler.postDelayed(new Runnable() {
	    		@Override
	    		public void run() {
	    			vibrator.vibrate(effect);
	    		}
	    	}, delayTime);
    	} else {
    		vibrator.vibrate(effect);
    	}
    }
    public void PlayWaveForm( long[] pattern, int[] amplitudes ) {
        // 繰り返しなし
        final VibrationEffect effect = VibrationEffect.createWaveform(pattern, amplitudes, -1);
        // createWaveform needs pattern and amplitudes of equal length, and throws before anything
        // plays if they differ.
        vibrator.vibrate(effect);
    }
}
