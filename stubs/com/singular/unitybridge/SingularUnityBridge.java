// Stand-in for Singular's Unity bridge: keeps the deep link of the latest intent.
package com.singular.unitybridge;

import android.content.Intent;
import android.net.Uri;

public class SingularUnityBridge {
    /** The data URI of the latest intent handed in. */
    public static Uri deepLink;

    private SingularUnityBridge() {}

    public static void onNewIntent(Intent intent) {
        deepLink = intent.getData();
    }
}
