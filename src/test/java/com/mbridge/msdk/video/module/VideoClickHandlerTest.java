/*
 * Clicks an MBridgeVideoView's text view, then its play view. After each click it checks that
 * triggerComponent.clickSource holds that view's source (1, then 2). It also checks that each
 * click tracks one video_play_click event carrying the source set for it.
 */
package com.mbridge.msdk.video.module;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoClickHandlerTest {
    @Test
    public void clickStoresItsSourceThenTracksPlayClickOnce() {
        MBridgeVideoView view = new MBridgeVideoView(RuntimeEnvironment.getApplication());

        view.textView.performClick();
        assertEquals(1, view.triggerComponent.clickSource);
        view.playView.performClick();
        assertEquals(2, view.triggerComponent.clickSource);
        assertEquals(asList("video_play_click", "video_play_click"), view.trackedEvents);
        assertEquals(asList(1, 2), view.trackedClickSources);
    }
}
