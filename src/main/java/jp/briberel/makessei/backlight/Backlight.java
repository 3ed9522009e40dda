/*
 * Sets the activity window's brightness to zero and later restores the brightness the window had
 * when Initialize ran. Initialize must come first: it reads the window's screenBrightness on the
 * UI thread into savedBrightness, which SetBacklight(true) writes back.
 */
package jp.briberel.makessei.backlight;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class Backlight {

    Activity activity;

    public void Initialize(Activity activity)
    {
        this.activity = activity;
        savebrightness();
    }

    public void SetBacklight(final boolean onoff) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window wnd = activity.getWindow();
                WindowManager.LayoutParams lpl = wnd.getAttributes();

                if (onoff) {
                    lpl.screenBrightness = savedBrightness;
                }
                else {
                    // A value of 0 overrides the system setting with the lowest brightness for
                    // this window.
                    lpl.screenBrightness = 0.0f;
                }
                wnd.setAttributes(lpl);
            }
        });
    }

    void savebrightness() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window wnd = activity.getWindow();
                WindowManager.LayoutParams lpl = wnd.getAttributes();
                savedBrightness = lpl.screenBrightness;
            }
        });
    }
    float savedBrightness;

    public void Release() {
    }
}
