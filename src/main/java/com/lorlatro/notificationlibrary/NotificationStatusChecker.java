/*
 * Reports whether the app may post notifications. It asks NotificationManagerCompat, using the
 * context stored at construction, on every call.
 */
package com.lorlatro.notificationlibrary;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationStatusChecker {
    private Context context;

    public NotificationStatusChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
