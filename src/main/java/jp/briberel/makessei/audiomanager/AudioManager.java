/*
 * Tracks wired and Bluetooth audio connections, reads and sets alarm and voice-call volume as
 * fractions, and brings up Bluetooth SCO for a headset microphone. Initialize must run first: it
 * fetches the platform audio service, registers a receiver for plug, Bluetooth link and SCO
 * broadcasts, and requests the headset profile proxy. The receiver, the profile listener and the
 * timer write the shared flags wired, bluetooth and micReady, which GetConnectStatus and
 * IsMicReady read.
 */
package jp.briberel.makessei.audiomanager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;

import java.util.List;

public class AudioManager
{
    private android.media.AudioManager audioManager;

    /**
     * Set by an SCO connected broadcast, by the timer finishing, or by StartMic when there is no
     * Bluetooth link; cleared on each timer tick and by EndMic.
     */
    private boolean micReady = false;
    /**
     * Any ACL link counts here, not only a headset.
     */
    private boolean bluetooth = false;
    private boolean wired = false;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
            {
                int state = intent.getIntExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                // A connected SCO link cancels the fallback timer, so onFinish does not tear the
                // link down.
                if (state == android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED)
                {
                    micReady = true;
                    countDownTimer.cancel();
                }
            }
            else if (action.equals(Intent.ACTION_HEADSET_PLUG))
            {
                // 1 means plugged and 0 means unplugged; any other value leaves wired unchanged.
                int state = intent.getIntExtra("state", -1);

                if (state == 1)
                {
                    wired = true;
                }
                else if (state == 0)
                {
                    wired = false;
                }
            }
            else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
            {
                bluetooth = true;
            }
            else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
            {
                bluetooth = false;
            }
        }
    };

    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            if (profile == BluetoothProfile.HEADSET)
            {
                // ACL broadcasts only report later changes, so a headset that is already connected
                // at startup is found here.
                List<BluetoothDevice> devices = ((BluetoothHeadset) proxy).getConnectedDevices();

                if (devices.size() > 0)
                {
                    bluetooth = true;
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile)
        {
            bluetooth = false;
        }
    };

    /**
     * Runs for 2000 ms with 1000 ms ticks and requests SCO on each tick. If no connected broadcast
     * cancels it, onFinish drops SCO and marks the microphone ready anyway, so callers polling
     * IsMicReady stop waiting.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(2000, 1000)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();

            micReady = false;
        }

        @Override
        public void onFinish()
        {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);

            micReady = true;
        }
    };

    public void Initialize(Activity activity)
    {
        audioManager = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        IntentFilter filter = new IntentFilter(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        Context context = activity.getApplicationContext();
        // The registerReceiver overload that takes export flags exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            context.registerReceiver(broadcastReceiver, filter);
        }

        // The proxy arrives later through serviceListener, so bluetooth can still be false when
        // Initialize returns.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
    }

    /**
     * Only type 0 is read, as the alarm level over its maximum: 5 of 7 gives about 0.714. Any
     * other type returns 0.
     */
    public float GetVolume(int type)
    {
        float volume = 0;
        int streamType = -1;

        switch (type)
        {
            case 0:
            {
                streamType = android.media.AudioManager.STREAM_ALARM;
                break;
            }
            default:
            {
                return volume;
            }
        }

        if (streamType < 0)
        {
            return volume;
        }

        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        volume = audioManager.getStreamVolume(streamType) / (float) maxVolume;

        return volume;
    }

    /**
     * Type 0 sets the alarm stream, and every other type sets the voice-call stream.
     */
    public void SetVolume(int type, float volume)
    {
        int streamType = -1;

        switch (type)
        {
            case 0:
            {
                streamType = android.media.AudioManager.STREAM_ALARM;
                break;
            }
            default:
            {
                streamType = android.media.AudioManager.STREAM_VOICE_CALL;
                break;
            }
        }

        if (streamType < 0)
        {
            return;
        }

        // The value is clamped to 0..1 and then truncated: with a maximum of 7, 0.5 gives 3 and
        // 1.5 gives 7.
        float value = Math.max(Math.min(volume, 1.0F), 0);
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        int currentVolume = (int) (maxVolume * value);

        // A nonzero request stays audible: 0.1 of 7 truncates to 0 and is raised to 1.
        if (volume > 0.0F && currentVolume == 0)
        {
            currentVolume = 1;
        }

        audioManager.setStreamVolume(streamType, currentVolume, 0);
    }

    public int GetConnectStatus()
    {
        int speaker = 0;
        int microphone = 0;

        if (wired)
        {
            speaker |= 0x01;
        }

        if (bluetooth)
        {
            speaker |= 0x02;
            microphone |= 0x02;
        }

        // Only bits set in both survive. Bluetooth alone yields 0x02, while a wired headset alone
        // yields 0 because no wired microphone bit exists.
        return speaker & microphone;
    }

    /**
     * With no known Bluetooth link the microphone is ready at once; otherwise readiness waits for
     * SCO to connect or for the timer to finish.
     */
    public void StartMic()
    {
        if (bluetooth)
        {
            countDownTimer.start();
        }
        else
        {
            micReady = true;
        }
    }

    /**
     * Stops the fallback timer and tears down SCO even if it was never started.
     */
    public void EndMic()
    {
        countDownTimer.cancel();
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);

        micReady = false;
    }

    public boolean IsMicReady()
    {
        return micReady;
    }
}
