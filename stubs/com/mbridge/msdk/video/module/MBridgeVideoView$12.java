// Stand-in for the ad SDK's (MBridge) MBridgeVideoView$12: the object enclosing the video view's click handler.
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$12 {
    final MBridgeVideoView this$0;

    MBridgeVideoView$12(MBridgeVideoView view) {
        this.this$0 = view;
    }
}
