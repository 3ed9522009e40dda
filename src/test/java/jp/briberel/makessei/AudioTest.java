/*
 * Tests the audio plug-ins against Robolectric's audio, Bluetooth and media shadows. AudioManager
 * maps volumes from 0 to 1 onto platform stream steps, and it tracks Bluetooth connections from
 * broadcasts to decide when the microphone is ready. MediaPlayer feeds a wave file's bytes after
 * the header to an AudioTrack. PlayShutterSound changes stream volumes while its sound plays and
 * puts them back when it completes. Broadcasts, proxies and timers are delivered through the main
 * looper, so each step idles it before checking.
 */
package jp.briberel.makessei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import jp.briberel.makessei.activity.AppActivity;
import jp.briberel.makessei.audiomanager.AudioManager;
import jp.briberel.makessei.mediaplayer.MediaPlayer;
import jp.briberel.makessei.playshuttersound.PlayShutterSound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
    private AppActivity activity;
    /**
     * The platform service is named in full because the plug-in class is also called AudioManager.
     */
    private android.media.AudioManager platform;

    @Before
    public void setUp()
    {
        activity = Unity.start();
        platform = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private static void broadcast(Intent intent)
    {
        Unity.app().sendBroadcast(intent);
        // Receivers run on the main looper, so the broadcast has been delivered by the time this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void volumeIsClampedAndNeverRoundsToSilence()
    {
        AudioManager audio = new AudioManager();
        audio.Initialize(activity);
        // The number of steps comes from the shadow, so the expected values are computed from it
        // rather than fixed.
        int max = platform.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM);

        audio.SetVolume(0, 0.5f);
        // A fraction maps to floor(fraction × max). With a max of 7, 0.5 gives step 3, and
        // GetVolume then reads 3/7, about 0.43, not 0.5.
        assertEquals(max / 2, platform.getStreamVolume(android.media.AudioManager.STREAM_ALARM));
        assertEquals((max / 2) / (float) max, audio.GetVolume(0), 0.0001f);
        audio.SetVolume(0, 0.05f);
        // A small nonzero fraction that would round down to 0 is raised to step 1, so only 0
        // itself mutes.
        assertEquals(1, platform.getStreamVolume(android.media.AudioManager.STREAM_ALARM));
        audio.SetVolume(0, 1.7f);
        // Fractions above 1 are clamped to the top step.
        assertEquals(1f, audio.GetVolume(0), 0f);
        audio.SetVolume(0, 0f);
        assertEquals(0f, audio.GetVolume(0), 0f);

        // Any other type sets the call volume, and only the alarm volume can be read.
        audio.SetVolume(9, 1f);
        assertEquals(platform.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL), platform.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL));
        assertEquals(0f, audio.GetVolume(9), 0f);
    }

    @Test
    public void bluetoothBroadcastsDriveConnectStatusAndMic()
    {
        AudioManager audio = new AudioManager();
        audio.Initialize(activity);
        audio.StartMic();
        // With nothing connected, the mic is ready as soon as it starts.
        assertTrue(audio.IsMicReady());
        audio.EndMic();

        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // A wired headset plug alone leaves the status at 0; only the Bluetooth connection sets
        // 0x02.
        assertEquals(0, audio.GetConnectStatus());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertEquals(0x02, audio.GetConnectStatus());

        audio.StartMic();
        // Once Bluetooth is connected, the mic is not ready after StartMic's queued work runs; it
        // waits for the SCO audio link.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.IsMicReady());
        broadcast(new Intent(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // The SCO connected state, arriving by broadcast, makes the mic ready.
        assertTrue(audio.IsMicReady());

        // Without SCO the timer's end makes the mic ready all the same.
        audio.EndMic();
        audio.StartMic();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.IsMicReady());
        // Two seconds of looper time are enough for that timer to run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(audio.IsMicReady());

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        // The ACL disconnect clears the status back to 0.
        assertEquals(0, audio.GetConnectStatus());
    }

    @Test
    public void headsetProfileWithADeviceCountsAsConnected()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // The headset profile proxy already lists a connected device before the plug-in is
        // initialised.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        AudioManager audio = new AudioManager();
        audio.Initialize(activity);
        // The profile proxy is handed over through the main looper, so the looper is idled before
        // the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x02, audio.GetConnectStatus());
    }

    @Test
    public void loadPlaysTheWaveAfterItsHeaderInALoop()
    {
        // A 40-byte header of 'H' bytes is followed by a ramp of data bytes, so any shift in the
        // copied range would show.
        byte[] wave = new byte[40 + 4410];
        for (int i = 0; i < wave.length; i++) wave[i] = (byte) (i < 40 ? 'H' : i);
        byte[][] written = new byte[1][];
        // The listener keeps the last bytes written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] = data);

        MediaPlayer player = new MediaPlayer();
        player.Initialize(activity);
        player.Load(wave);
        // Load writes everything after the 40-byte header, even before Play is called.
        assertArrayEquals(Arrays.copyOfRange(wave, 40, wave.length), written[0]);
        player.Play();
        // The track is private to the player, so it is read by reflection to check its state.
        AudioTrack track = (AudioTrack) org.robolectric.util.ReflectionHelpers.getField(player, "audioTrack");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        player.Stop();
        // Stop pauses the track rather than releasing it, so Play can start it again.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        player.Play();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        player.Load(wave);
        // Loading again releases the track that was playing.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        track = (AudioTrack) org.robolectric.util.ReflectionHelpers.getField(player, "audioTrack");
        player.Release();
        // Release frees the track created by the second Load as well.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void shutterSoundSetsVolumesAndRestoresThemOnCompletion()
    {
        // Every media source reports a 300 ms duration and no preparation delay, so completion
        // fires after 300 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        platform.setStreamVolume(android.media.AudioManager.STREAM_ALARM, 2, 0);
        // The starting volumes differ from the ones set during playback, so a restore can be told
        // apart from them.
        platform.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 9, 0);
        PlayShutterSound shutter = new PlayShutterSound();
        shutter.Initialize(activity);

        // The second round presses twice before the sound completes.
        for (int play = 1; play <= 2; play++)
        {
            for (int press = 0; press < play; press++) shutter.PlayShutterSound();
            // While the sound plays, the alarm stream sits at half its maximum and music at step
            // 1.
            assertEquals(platform.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM) / 2, platform.getStreamVolume(android.media.AudioManager.STREAM_ALARM));
            assertEquals(1, platform.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
            // 400 ms runs past the 300 ms duration, so the completion handler has run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(2, platform.getStreamVolume(android.media.AudioManager.STREAM_ALARM));
            // Even after two presses the original volumes come back, so the second press did not
            // save the changed volumes as the ones to restore.
            assertEquals(9, platform.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        }
        shutter.Release();
    }
}
