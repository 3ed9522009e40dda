/*
 * Plays the raw "shutter_sound" resource through a MediaPlayer on the alarm stream. For each play
 * it saves and lowers the alarm and music volumes, then restores them in a completion listener.
 * When a wired or Bluetooth output is connected, it switches to the speakerphone and calls the
 * hidden AudioSystem.setForceUse by reflection, undoing both at completion. Initialize must run
 * before PlayShutterSound. After Release both players are null, so PlayShutterSound does nothing.
 */
package jp.briberel.makessei.playshuttersound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

public class PlayShutterSound
{
	Activity activity;
	String[] targetModels = {"Nexus", "SO"};
	String[] targetBrand = {"docomo", "SONY"};
	/**
	 * Set in Initialize and cleared by Release; while it is non-null the soundPool branch is never
	 * reached.
	 */
	MediaPlayer mediaPlayer = null;
	SoundPool soundPool = null;
	/**
	 * These three fields are written at play time and read later by the completion listener.
	 */
	int originalVolume = 0;
	int originalMusicVolume = 0;
	int originalMode = 0;
	/**
	 * Sound handle passed to soundPool.play in the fallback branch.
	 */
	int soundID = 0;

	// 初期化
	public void Initialize(Activity activity)
	{
		this.activity = activity;

		// 再生ファイルをセット
		int id = activity.getResources().getIdentifier("shutter_sound", "raw", activity.getPackageName());

		// 端末情報取得
		for(String model : targetModels)
		{
			if(Build.MODEL.toUpperCase().contains(model.toUpperCase()))
			{
				break;
			}
		}
		for(String brand : targetBrand)
		{
			if(Build.BRAND.toUpperCase().contains(brand.toUpperCase()))
			{
				break;
			}
		}

		mediaPlayer = MediaPlayer.create(activity, id);
		// The legacy alarm stream type matches the STREAM_ALARM volume that PlayShutterSound
		// changes, so that volume change governs this sound.
		AudioAttributes attributes = new AudioAttributes.Builder()
			.setLegacyStreamType(AudioManager.STREAM_ALARM)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build();

		mediaPlayer.setAudioAttributes(attributes);
	}

	/**
	 * Each field is nulled after release, so a second call releases nothing.
	 */
	public void Release()
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if(soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
	}

	// 音を再生
	public void PlayShutterSound()
	{
		if(mediaPlayer != null)
		{
			try
			{
				// システムサービスのAudioManagerを取得
				AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
				// いったん現在のモードを記録
				originalMode = audioManager.getMode();

				// ヘッドホン接続の場合はスピーカーから鳴らすようにする
				final boolean headsetOn = isHeadsetOn();
				// headsetOn is final so the anonymous listener can capture it; it keeps the state
				// seen at play time, not at completion.
				if(headsetOn == true)
				{
					audioManager.setMode(AudioManager.MODE_CURRENT);
					audioManager.setSpeakerphoneOn(true);

					// setForceUse()はhideなので回避
					try
					{
						// A reflection failure is only logged, and playback still goes ahead
						// without the forced routing.
						Class.forName("android.media.AudioSystem").getMethod("setForceUse", new Class[]{int.class, int.class})
							.invoke(null,1 ,1);
					}
					catch(Exception e)
					{
						Log.e("MakeS", e.toString());
					}
				}

				// AlarmサウンドとMusicサウンドの音量を別々に設定する
				// まず現在の音量を取得
				// Originals are saved in fields for onCompletion. A second play before completion
				// keeps the ones saved by the first. Alarm becomes half of max, truncated: max 7
				// gives 3.
				if(!mediaPlayer.isPlaying())
				{
					originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
					originalMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				}
				// Alarmの音量をMAXx50%に変更する
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)*0.5f), 0);
				// Musicの音量変更
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

				// The mode is restored at completion if a headset was on at the start.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mediaPlayer)
					{
						AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

						// AlarmサウンドとMusicサウンドの音量を元に戻す
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalMusicVolume, 0);

						// ヘッドホン接続の場合はモードを戻しておく。
						if(headsetOn == true)
						{
							audioManager.setMode(originalMode);
							audioManager.setSpeakerphoneOn(false);

							// setForceUse()はhideなので回避
							try
							{
								Class.forName("android.media.AudioSystem").getMethod("setForceUse", new Class[]{int.class, int.class})
									.invoke(null,1 ,0);
							}
							catch(Exception e)
							{
								Log.e("MakeS", e.toString());
							}
						}
					}
				});
				// Rewinds to the start, so a play that is still running or already finished
				// restarts from the beginning.
				mediaPlayer.seekTo(0);
				mediaPlayer.start();
			}
			catch(Exception e)
			{
				// Any exception during setup is logged and the sound is not started, though
				// volumes already changed stay changed.
				Log.e("MakeS", e.toString());
			}
		}
		else if(soundPool != null)
		{
			// Arguments are left and right volume 0.5, priority 0, no loop and normal rate.
			int streamId = soundPool.play(soundID, 0.5f, 0.5f, 0, 0, 1.0f);

			// ストリームIDが0の場合、再生に失敗しているので再度再生する
			if(streamId == 0)
			{
				try
				{
					// Waits 10 ms before a single retry, and the retry's stream ID is not checked.
					Thread.sleep(10);
				}
				catch(Exception e)
				{
					Log.e("MakeS", e.toString());
				}

				soundPool.play(soundID, 0.5f, 0.5f, 0, 0, 1.0f);
			}
		}
	}

	/**
	 * Returns true on the first output device of type wired headphones, Bluetooth A2DP or
	 * Bluetooth SCO. Any other device type, such as TYPE_WIRED_HEADSET, does not count.
	 */
	private boolean isHeadsetOn()
	{
		AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);

		AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

		for(int i=0; i<devices.length; i++)
		{
			AudioDeviceInfo device = devices[i];
			if(device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
			{
				return true;
			}
		}

		return false;
	}
}
