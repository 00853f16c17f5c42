package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayerActivity, which no registry serves: a plain
 * Activity with no engine behind it.
 */
public class UnityPlayerActivity extends Activity {
}
