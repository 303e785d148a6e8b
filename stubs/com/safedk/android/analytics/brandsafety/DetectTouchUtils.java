// Stand-in for SafeDK's brand-safety touch detector: keeps the latest touch per SDK.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public class DetectTouchUtils {
    /** The latest touch reported for each SDK, by its package name. */
    public static final Map<String, MotionEvent> touches = new HashMap<>();

    private DetectTouchUtils() {}

    public static void activityOnTouch(String sdkPackageName, MotionEvent event) {
        touches.put(sdkPackageName, event);
    }
}
