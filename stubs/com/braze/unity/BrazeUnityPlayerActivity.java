// Stand-in for Braze's Unity player activity: the engine's player activity, nothing more.
package com.braze.unity;

import com.unity3d.player.UnityPlayerActivity;

public class BrazeUnityPlayerActivity extends UnityPlayerActivity {
}
