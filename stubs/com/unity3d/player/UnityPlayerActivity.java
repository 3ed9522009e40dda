// Stand-in for Unity's UnityPlayerActivity, which the Unity engine supplies in a real build.
// Here it is a plain Activity, so the project's activities run without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
