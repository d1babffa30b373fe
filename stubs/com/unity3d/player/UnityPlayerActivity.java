// Stand-in for the Unity engine's player activity: a plain Activity, so that the app's own code runs
// without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
