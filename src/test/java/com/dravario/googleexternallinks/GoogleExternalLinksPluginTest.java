/*
 * Robolectric tests of the static API of GoogleExternalLinksPlugin. Each helper builds a fresh
 * Rec, makes one call and returns what Rec recorded, so a test checks the answer, that it came
 * exactly once, and that it came before the call returned. BillingClient.nextResponse sets the
 * outcome of the next billing call, which the tests use to force errors. The @After endConnection
 * keeps one test's connection from leaking into the next.
 */
package com.dravario.googleexternallinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.dravario.googleexternallinks.callbacks.BillingProgramCallback;
import com.dravario.googleexternallinks.callbacks.ExternalLinkCallback;
import com.dravario.googleexternallinks.callbacks.InitializeCallback;
import com.dravario.googleexternallinks.callbacks.TransactionTokenCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleExternalLinksPluginTest {
    /** Writes down every answer, so a second call would show too. */
    static class Rec implements InitializeCallback, ExternalLinkCallback, TransactionTokenCallback, BillingProgramCallback {
        /**
         * Appends rather than overwrites, so two callbacks would give e.g. "okok" and fail the
         * equality check.
         */
        String got = "";
        public void onSuccess() { got += "ok"; }
        public void onSuccess(String token) { got += "ok " + token; }
        public void onSuccess(boolean available) { got += "ok " + available; }
        public void onError(String message) { got += message; }
    }

    /**
     * setup drives the activity to resumed, so launches get a live activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void end() {
        GoogleExternalLinksPlugin.endConnection();
    }

    private String init() {
        Rec r = new Rec();
        GoogleExternalLinksPlugin.initialize(activity, r);
        return r.got;
    }

    private String launch(Activity a, String url, int type, int mode) {
        Rec r = new Rec();
        GoogleExternalLinksPlugin.launchExternalLink(a, url, type, mode, r);
        return r.got;
    }

    private String token() {
        Rec r = new Rec();
        GoogleExternalLinksPlugin.getExternalTransactionToken(r);
        return r.got;
    }

    private String available() {
        Rec r = new Rec();
        GoogleExternalLinksPlugin.checkBillingProgramAvailable(r);
        return r.got;
    }

    @Test
    public void initializeReportsTheSetupResult() {
        assertEquals("ok", init());
        assertTrue(GoogleExternalLinksPlugin.isReady());
        GoogleExternalLinksPlugin.endConnection();
        BillingClient.nextResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "x");
        // Error text has the form "Error <code>: <message>", here code 3 and message "x".
        assertEquals("Error 3: x", init());
        assertFalse(GoogleExternalLinksPlugin.isReady());
    }

    @Test
    public void launchChecksInOrderThenOpensTheLink() {
        // Readiness is checked before the arguments, so this well-formed call still fails before
        // init. The next lines pin the order of checks: activity, then URL presence, then scheme,
        // then linkType, then launchMode.
        assertEquals("BillingClient is not ready", launch(activity, "https://a.b", 1, 1));
        init();
        assertEquals("Activity is not available", launch(null, null, 0, 0));
        assertEquals("URL is null or empty", launch(activity, null, 0, 0));
        assertEquals("URL is null or empty", launch(activity, "", 1, 1));
        // The scheme check is case-sensitive, so "HTTPS" is rejected.
        assertEquals("Invalid URL scheme. Must be http or https", launch(activity, "HTTPS://a.b", 0, 0));
        // linkType and launchMode each accept only 1 and 2; with both wrong (3 and 0), the
        // linkType message wins.
        assertTrue(launch(activity, "http://a.b", 3, 0).startsWith("Invalid linkType: 3."));
        assertTrue(launch(activity, "https://a.b", 0, 1).startsWith("Invalid linkType: 0."));
        assertTrue(launch(activity, "https://a.b", 2, 3).startsWith("Invalid launchMode: 3."));
        assertTrue(launch(activity, "https://a.b", 1, 0).startsWith("Invalid launchMode: 0."));
        // launchMode 2 answers ok without starting any activity, while mode 1 below opens an
        // ACTION_VIEW intent for the URL.
        assertEquals("ok", launch(activity, "https://a.b/offer", 2, 2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("ok", launch(activity, "https://a.b/offer", 1, 1));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://a.b/offer"), opened.getData());
    }

    @Test
    public void tokenComesFromTheBillingSideOrAnError() {
        init();
        String first = token();
        // Expects "ok " plus a token longer than seven characters; the next call must yield a
        // different token.
        assertTrue(first.startsWith("ok ") && first.length() > 10);
        assertNotEquals(first, token());
        BillingClient.nextResponse(6, "y");
        assertEquals("Error 6: y", token());
    }

    @Test
    public void availabilityIsTrueOrAnError() {
        init();
        // On success, availability is reported as the boolean true.
        assertEquals("ok true", available());
        BillingClient.nextResponse(3, "x");
        assertEquals("Error 3: x", available());
    }

    @Test
    public void endConnectionMakesEveryCallNotReady() {
        init();
        GoogleExternalLinksPlugin.endConnection();
        // A second endConnection must be harmless.
        GoogleExternalLinksPlugin.endConnection();
        assertFalse(GoogleExternalLinksPlugin.isReady());
        assertEquals("BillingClient is not ready", launch(activity, "https://a.b", 1, 1));
        assertEquals("BillingClient is not ready", token());
        assertEquals("BillingClient is not ready", available());
        // No launch reached the activity once the connection had ended.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
