/*
 * Stores the host activity as an AppActivity, so Initialize fails on any other activity type;
 * StartCamera and StopCamera do nothing.
 */
package jp.briberel.makessei.camera;

import android.app.Activity;

import jp.briberel.makessei.activity.AppActivity;

public class CameraViewer
{
    AppActivity activity;

    public void Initialize(Activity activity)
    {
        this.activity = (AppActivity) activity;
    }

    public void StartCamera()
    {}

    public void StopCamera()
    {}
}
