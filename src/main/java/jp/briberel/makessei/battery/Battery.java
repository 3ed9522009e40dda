/*
 * Reports charging state and level from battery broadcasts, and controls whether the screen is
 * kept on. Initialize registers a BatteryBroadcastReceiver on the application context and keeps
 * the activity for window changes. BatteryState and BatteryLevel only read the values that
 * receiver last stored, and Finalize unregisters it.
 */
package jp.briberel.makessei.battery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.view.WindowManager;

public class Battery {

    private BatteryBroadcastReceiver receiver;
    private Context context;
    private Activity activity;

    public void Initialize(Activity activity) {

        receiver = new BatteryBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // Battery change broadcasts are sticky, so the latest state is delivered soon after
        // registration, without waiting for the next change.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            this.context.registerReceiver(receiver,filter,Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver,filter);
        }


    }

    public void Finalize() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public int BatteryState() { // 1が充電中,0が充電中じゃない,2が満タン
        // Any status not listed falls through and returns -1, including the -1 stored when the
        // extra is missing and the 0 held before any broadcast arrives.
        int ret = -1;

        switch (receiver.GetStatus()) {
            //不明
            case BatteryManager.BATTERY_STATUS_UNKNOWN: {
                ret = -1;
                break;
            }
            //充電中
            case BatteryManager.BATTERY_STATUS_CHARGING: {
                ret = 1;
                break;
            }
            //非充電中
            case BatteryManager.BATTERY_STATUS_DISCHARGING: {
                ret = 0;
                break;
            }
            //非充電中
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: {
                ret = 0;
                break;
            }
            //充電完了
            case BatteryManager.BATTERY_STATUS_FULL: {
                ret = 2;
                break;
            }
        }

        return ret;
    }

    public int BatteryLevel() {
        // Returns the raw EXTRA_LEVEL value, not scaled to a percentage, or -1 when the extra was
        // absent.
        return receiver.GetLevel();
    }


    public void EnableDisplaySleep(final boolean flag){
        // Does nothing before Initialize. Window flags are changed on the UI thread, so the change
        // is posted there.
        if (activity == null) {
            return;
        }

        //もしも画面常時表示がtrueだったらスクリーンを常時オンにする．
        activity.runOnUiThread(new Runnable() {
            @Override
           public void run() {
              if (flag) {
                  activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              } else {
                  activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              }
           }
        });
    }
}
