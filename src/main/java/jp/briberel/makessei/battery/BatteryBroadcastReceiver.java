/*
 * Keeps the status and level from the most recent battery broadcast for Battery to read; both stay
 * 0 until the first broadcast and become -1 when an extra is missing.
 */
package jp.briberel.makessei.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryBroadcastReceiver extends BroadcastReceiver {

    private int status;
    private int level;

    public int GetStatus() {
        return status;
    }

    public int GetLevel() {
        return level;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }
}
