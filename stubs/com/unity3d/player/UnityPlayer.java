// Stand-in for the Unity engine's player: a plain view; no engine runs here.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class UnityPlayer extends View {
    /** The activity that the latest player was created for. */
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /** Ends the player: its activity is no longer the current one. */
    public void destroy() {
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
