/*
 * Loads one WAV-style byte buffer into a static AudioTrack that loops forever, and lets Unity
 * start, pause and free it. Load replaces any earlier track. Play and Stop do nothing until a
 * track is loaded, and Release returns the object to that unloaded state.
 */
package jp.briberel.makessei.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class MediaPlayer {
	private Activity activity;
	private AudioTrack audioTrack = null;
	public void Initialize(Activity _activity) {
		activity = _activity;
    }
	public void Load( byte[] wave ){
		// A track from an earlier Load is released first.
		Release();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int id = audioManager.generateAudioSessionId();
		// 最初の40バイトはヘッダ部でPCMデータ以外のデータが入ってる
		int dataSize = wave.length - 40;
		AudioAttributes aa = new AudioAttributes.Builder()
				.setLegacyStreamType(AudioManager.STREAM_ALARM)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();

		// The PCM bytes are read as 22050 Hz, 8-bit stereo, so data in another format plays at the
		// wrong speed or pitch.
		AudioFormat af = new AudioFormat.Builder()
				.setSampleRate(22050)
				.setEncoding(AudioFormat.ENCODING_PCM_8BIT)
				.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
				.build();
		audioTrack = new AudioTrack(aa, af, dataSize,
				AudioTrack.MODE_STATIC, id);
		audioTrack.write(wave,40,dataSize);
		// One 8-bit stereo frame is 2 bytes, so a 4040-byte buffer gives dataSize 4000 and 2000
		// frames. Loop count -1 repeats the whole clip until it is paused.
		int totalFrames = dataSize / 2;
		audioTrack.setLoopPoints(0,totalFrames,-1);
	}
    public void Play() {
		if(audioTrack != null) {
			int state = audioTrack.getPlayState();
			if(state != AudioTrack.PLAYSTATE_PAUSED && state != AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.play();
			} else {
				audioTrack.play();
			}
		}
	}
	/**
	 * Pausing instead of stopping keeps the playback position, so a later Play goes on from there.
	 */
	public void Stop() {
		if( audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			audioTrack.pause();
		}
	}
	public void Release() {
		if( audioTrack != null ) {
			Stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
}
