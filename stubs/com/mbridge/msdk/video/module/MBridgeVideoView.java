// Stand-in for the ad SDK's (MBridge) MBridgeVideoView: a plain view with a text view and a play view, no video.
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MBridgeVideoView extends FrameLayout {
    public final TriggerComponent triggerComponent = new TriggerComponent();
    public final TextView textView;
    public final View playView;
    /** Names of the events tracked for this view, in order. */
    public final List<String> trackedEvents = new ArrayList<>();
    /** The click source stored at the moment of each tracked event. */
    public final List<Integer> trackedClickSources = new ArrayList<>();

    public MBridgeVideoView(Context context) {
        super(context);
        textView = new TextView(context);
        playView = new View(context);
        addView(textView);
        addView(playView);
        View.OnClickListener clickListener = new MBridgeVideoView$12$1(new MBridgeVideoView$12(this));
        textView.setOnClickListener(clickListener);
        playView.setOnClickListener(clickListener);
    }

    static void trackEvent(MBridgeVideoView view, String event) {
        view.trackedEvents.add(event);
        view.trackedClickSources.add(view.triggerComponent.clickSource);
    }

    /** Keeps the source of the last click: 0 before any. */
    public static final class TriggerComponent {
        public int clickSource;

        public void setTriggerClickSource(int source) {
            this.clickSource = source;
        }
    }
}
