/*
 * Checks that NotificationStatusChecker answers from the live notification setting on each call.
 * It does this by switching Robolectric's shadow NotificationManager between two calls on one
 * checker.
 */
package com.lorlatro.notificationlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationStatusCheckerTest {
    @Test
    public void answersTheSystemSettingOnEveryCall() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Made before either setting is applied, so a checker that kept the value it saw at
        // construction would fail one of the two assertions.
        NotificationStatusChecker checker = new NotificationStatusChecker(app);

        shadowOf(manager).setNotificationsEnabled(true);
        assertTrue(checker.areNotificationsEnabled());
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(checker.areNotificationsEnabled());
    }
}
