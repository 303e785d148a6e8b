/*
 * Starts the game the way Android does and follows three inputs through it. It finds the launcher
 * activity from the manifest, sets it up with that launch intent, delivers a new view intent
 * carrying message extras, and dispatches one touch. The output shows the engine player's current
 * activity, the service intent started in response to the new intent, the bridge's stored deep
 * link and the touches recorded by the touch detector.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import com.lorlatro.animalkingdomraid.CustomMainActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.singular.unitybridge.SingularUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: Android's part, the launcher activity from the manifest, a push intent and a touch. Run: mvn test -Dtest=GameStartExample */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher activity decides this intent; its component is printed in short
        // form.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch intent        -> " + launch.getComponent().flattenToShortString());
        // Passing the launch intent makes it the activity's starting intent, as on a real launch.
        ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class, launch).setup();
        System.out.println("engine player's activity -> " + UnityPlayer.currentActivity);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/42"))
                .putExtra("google.message_id", "0:1234").putExtra("title", "Event starts"));
        // The service started in response; its action, data and both extras are printed to show
        // what was passed on.
        Intent forwarded = shadowOf(app).getNextStartedService();
        System.out.println("MessageForwardingService started with -> " + forwarded.getAction() + " " + forwarded.getData()
                + " google.message_id=" + forwarded.getStringExtra("google.message_id") + " title=" + forwarded.getStringExtra("title"));
        System.out.println("SingularUnityBridge deep link -> " + SingularUnityBridge.deepLink);

        // Down time 0, event time 0, ACTION_DOWN at x 100, y 300, with no meta state.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0);
        // The result tells whether the activity's view tree handled the touch; the detector's keys
        // are printed either way.
        boolean handled = controller.get().dispatchTouchEvent(touch);
        System.out.println("DetectTouchUtils touches -> " + DetectTouchUtils.touches.keySet() + " at " + touch.getX() + "," + touch.getY()
                + " (dispatch handled: " + handled + ")");
    }
}
