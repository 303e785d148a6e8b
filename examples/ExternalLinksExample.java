/*
 * Runs the external links plugin through a full session from the engine side: initialize, ask
 * whether the billing program is available, get an external transaction token, launch links, end
 * the connection, and launch again. Each step reports only through printing callbacks. The
 * plugin's state carries from step to step, so the calls must stay in this order for the later
 * output to mean anything. Robolectric's record of started activities shows which intent an https
 * launch opened.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dravario.googleexternallinks.GoogleExternalLinksPlugin;
import com.dravario.googleexternallinks.callbacks.BillingProgramCallback;
import com.dravario.googleexternallinks.callbacks.ExternalLinkCallback;
import com.dravario.googleexternallinks.callbacks.InitializeCallback;
import com.dravario.googleexternallinks.callbacks.TransactionTokenCallback;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine scripts' part: connect, ask availability and a token, open a link, end. Run: mvn test -Dtest=ExternalLinksExample */
@RunWith(RobolectricTestRunner.class)
public class ExternalLinksExample {
    @Test
    public void run() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The activity is read from the engine player's static field after setup rather than from
        // the controller.
        Activity activity = UnityPlayer.currentActivity;
        GoogleExternalLinksPlugin.initialize(activity, new InitializeCallback() {
            // isReady() is printed from inside the callback, so it reflects the state at the
            // moment initialize reports success.
            public void onSuccess() { System.out.println("initialize -> onSuccess, isReady() = " + GoogleExternalLinksPlugin.isReady()); }
            public void onError(String m) { System.out.println("initialize -> onError: " + m); }
        });
        GoogleExternalLinksPlugin.checkBillingProgramAvailable(new BillingProgramCallback() {
            public void onSuccess(boolean available) { System.out.println("checkBillingProgramAvailable -> onSuccess(" + available + ")"); }
            public void onError(String m) { System.out.println("checkBillingProgramAvailable -> onError: " + m); }
        });
        GoogleExternalLinksPlugin.getExternalTransactionToken(new TransactionTokenCallback() {
            public void onSuccess(String token) { System.out.println("getExternalTransactionToken -> onSuccess(" + token + ")"); }
            public void onError(String m) { System.out.println("getExternalTransactionToken -> onError: " + m); }
        });
        // linkType 1 and launchMode 1 go through the helper unchanged to the plugin.
        launch(activity, "https://shop.example.com/offer", 1, 1);
        // Takes the first intent the activity started, here the one the https launch opened.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("  link opened by the store -> " + opened.getAction() + " " + opened.getData());
        // An ftp link with the same values shows what the plugin reports for a non-https scheme.
        launch(activity, "ftp://shop.example.com/offer", 1, 1);
        GoogleExternalLinksPlugin.endConnection();
        // The same https link is launched again after endConnection, to show the result without a
        // connection.
        launch(activity, "https://shop.example.com/offer", 1, 1);
    }

    /**
     * Wraps launchExternalLink with callbacks that print the url, so each output line can be
     * matched to its launch.
     */
    private static void launch(Activity activity, String url, int linkType, int launchMode) {
        GoogleExternalLinksPlugin.launchExternalLink(activity, url, linkType, launchMode, new ExternalLinkCallback() {
            public void onSuccess() { System.out.println("launchExternalLink(" + url + ") -> onSuccess"); }
            public void onError(String m) { System.out.println("launchExternalLink(" + url + ") -> onError: " + m); }
        });
    }
}
