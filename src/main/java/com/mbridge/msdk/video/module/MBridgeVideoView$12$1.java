/*
 * Records on the outer video view's trigger component whether a click came from a text view, then
 * tracks a video_play_click event on that video view.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.BaseClickListener;

final class MBridgeVideoView$12$1 extends BaseClickListener {
    /**
     * Enclosing listener, used to reach the outer MBridgeVideoView and its triggerComponent.
     */
    final MBridgeVideoView$12 this$1;

    MBridgeVideoView$12$1(MBridgeVideoView$12 enclosing) {
        this.this$1 = enclosing;
    }

    @Override
    protected final void onViewClicked(View view) {
        // Click source 1 marks a click on a text view, 2 any other view
        if (view instanceof TextView) {
            this.this$1.this$0.triggerComponent.setTriggerClickSource(1);
        } else {
            this.this$1.this$0.triggerComponent.setTriggerClickSource(2);
        }
        // Tracked on every click, after either branch has set the source.
        MBridgeVideoView.trackEvent(this.this$1.this$0, "video_play_click");
    }
}
