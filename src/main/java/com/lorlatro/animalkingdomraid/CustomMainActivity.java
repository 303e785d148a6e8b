/*
 * Extends BrazeUnityPlayerActivity as the app's main activity. Each new intent goes first to
 * SingularUnityBridge for deep-link handling and then to forwardFirebaseMessage. Every touch event
 * is reported to DetectTouchUtils before the normal dispatch.
 */
package com.lorlatro.animalkingdomraid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.braze.unity.BrazeUnityPlayerActivity;
import com.google.firebase.messaging.MessageForwardingService;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.singular.unitybridge.SingularUnityBridge;

public class CustomMainActivity extends BrazeUnityPlayerActivity
{
    /**
     * An intent is forwarded only when its extras hold a non-null "google.message_id". Intents
     * with no extras return at once.
     */
    private void forwardFirebaseMessage(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return;
        }

        String messageId = extras.getString("google.message_id");
        if (messageId == null)
        {
            messageId = extras.getString("message_id");
        }

        if (messageId != null && extras.getString("google.message_id") != null)
        {
            // Builds a RECEIVE-action intent that carries the original extras and data, and queues
            // it as work for MessageForwardingService.
            Intent forwarded = new Intent(this, MessageForwardingService.class);
            forwarded.setAction("com.google.android.c2dm.intent.RECEIVE");
            forwarded.putExtras(intent);
            forwarded.setData(intent.getData());
            MessageForwardingService.enqueueWork(this, forwarded);
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        // Any player in the inherited mUnityPlayer field is destroyed and cleared before the
        // superclass onCreate runs.
        if (mUnityPlayer != null)
        {
            mUnityPlayer.destroy();
            mUnityPlayer = null;
        }
        
        super.onCreate(bundle);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        // Each handler has its own try block, so a failure in the Singular step is only logged and
        // does not stop Firebase forwarding.
        try
        {
            SingularUnityBridge.onNewIntent(intent);
        } catch (Exception e) {
            Log.e("CustomMainActivity", "Error handling Singular deep linking", e);
        }
        
        try
        {
            forwardFirebaseMessage(intent);
        } catch (Exception e) {
            Log.e("CustomMainActivity", "Error handling Firebase message", e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
        // The touch is reported under the "com.appboy" tag first. The return value still comes
        // from the superclass dispatch.
        DetectTouchUtils.activityOnTouch("com.appboy", motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }
}
