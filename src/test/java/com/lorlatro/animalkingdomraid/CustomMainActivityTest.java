/*
 * Robolectric tests of CustomMainActivity. start resolves the app's launch intent, which must
 * point at this activity, and drives the activity to resumed. The tests then check three things: a
 * UnityPlayer fills the content view, new intents forward push extras to MessageForwardingService
 * and deep links to SingularUnityBridge, and touches are stored in DetectTouchUtils.touches before
 * normal dispatch.
 */
package com.lorlatro.animalkingdomraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.firebase.messaging.MessageForwardingService;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.singular.unitybridge.SingularUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<CustomMainActivity> start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the package's launch entry resolves to another activity.
        assertEquals(new ComponentName(app, CustomMainActivity.class), launch.getComponent());
        return Robolectric.buildActivity(CustomMainActivity.class, launch).setup();
    }

    @Test
    public void launchIntentStartsTheActivityOnThePlayer() {
        CustomMainActivity activity = start().get();
        assertTrue(activity.isResumed());
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        // The player's static currentActivity must be this instance.
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void newIntentForwardsPushesAndDeepLinks() {
        ActivityController<CustomMainActivity> controller = start();
        Uri link = Uri.parse("game://level/1");
        // The google.message_id extra marks a push: the whole intent, with its other extras and
        // data, is forwarded as a RECEIVE service start.
        controller.newIntent(new Intent().setData(link).putExtra("google.message_id", "m1").putExtra("k", "v"));
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MessageForwardingService.class), forwarded.getComponent());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals("v", forwarded.getStringExtra("k"));
        assertEquals(link, forwarded.getData());
        assertEquals(link, SingularUnityBridge.deepLink);

        // Without that exact extra nothing is forwarded, a plain message_id key included, yet the
        // deep link is still updated each time.
        controller.newIntent(new Intent().setData(Uri.parse("game://2")));
        assertEquals(Uri.parse("game://2"), SingularUnityBridge.deepLink);
        controller.newIntent(new Intent().setData(Uri.parse("game://3")).putExtra("message_id", "m2"));
        assertEquals(Uri.parse("game://3"), SingularUnityBridge.deepLink);
        // No second service start, so only the first intent was forwarded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void touchIsReportedBeforeDispatch() {
        CustomMainActivity activity = start().get();
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The listener returns true only if the same event was already stored when it reaches the
        // view, so dispatch returning true proves the report comes first.
        content.getChildAt(0).setOnTouchListener((v, e) -> DetectTouchUtils.touches.get("com.appboy") == touch);
        assertTrue(activity.dispatchTouchEvent(touch));
        assertSame(touch, DetectTouchUtils.touches.get("com.appboy"));
        MotionEvent other = MotionEvent.obtain(touch);
        // The copy is stored as well but fails the listener's identity check, so false here shows
        // that dispatch passes the view's result through.
        assertFalse(activity.dispatchTouchEvent(other));
        assertSame(other, DetectTouchUtils.touches.get("com.appboy"));
    }
}
