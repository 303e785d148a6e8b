package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.BaseClickListener;

final class MBridgeVideoView$12$1 extends BaseClickListener {
    /**
     * Enclosing instance; its this$0 is the video view whose trigger component and event tracking
     * this click handler updates.
     */
    final MBridgeVideoView$12 this$1;

    MBridgeVideoView$12$1(MBridgeVideoView$12 MBridgeVideoView12) {
        this.this$1 = MBridgeVideoView12;
    }

    @Override
    protected final void onViewClicked(View view) {
        MBridgeVideoView mBridgeVideoView;
        MBridgeVideoView mBridgeVideoView2;
        // Click source 1 marks a click on a text view, 2 any other view
        if (view instanceof TextView) {
            mBridgeVideoView2 = this.this$1.this$0;
            mBridgeVideoView2.triggerComponent.setTriggerClickSource(1);
        } else {
            mBridgeVideoView = this.this$1.this$0;
            mBridgeVideoView.triggerComponent.setTriggerClickSource(2);
        }
        // Runs for both kinds of click, only after the click source has been stored.
        MBridgeVideoView.trackEvent(this.this$1.this$0, "video_play_click");
    }
}
