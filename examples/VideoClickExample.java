/*
 * Clicks the ad video view's text view and then its play view, printing after each click the
 * trigger component's click source and the events and click sources the view has tracked so far.
 */
import android.app.Application;

import com.mbridge.msdk.video.module.MBridgeVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad SDK's part: clicks the video view's text view, then its play view. Run: mvn test -Dtest=VideoClickExample */
@RunWith(RobolectricTestRunner.class)
public class VideoClickExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        MBridgeVideoView view = new MBridgeVideoView(app);
        // The first click goes to the text view, so the first line shows the state after it alone.
        view.textView.performClick();
        System.out.println("text view clicked -> click source " + view.triggerComponent.clickSource
                + ", tracked " + view.trackedEvents + " at sources " + view.trackedClickSources);
        // Printing again after the play view click shows how the second click changes the source
        // and the tracked lists.
        view.playView.performClick();
        System.out.println("play view clicked -> click source " + view.triggerComponent.clickSource
                + ", tracked " + view.trackedEvents + " at sources " + view.trackedClickSources);
    }
}
