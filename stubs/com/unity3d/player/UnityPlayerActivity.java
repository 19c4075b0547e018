// A plain stand-in for the Unity engine's player activity: the engine is not part of this project.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which creates the player view in onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
