/*
 * Keeps the activity passed to Initialize; PlayShutterSound has an empty body.
 */
package jp.briberel.musuko.facedetection;

import android.app.Activity;

public class FaceDetection {
    Activity    activity;

	public void Initialize(final Activity act) {
        activity    =   act;
    }

    public void PlayShutterSound() {
    }
}
