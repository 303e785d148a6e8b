/*
 * Checks PlayStoreCountryDetector end to end with a Unity activity set up. It expects the answer
 * through the callback before getCountryCodeAsync returns. BillingClient.connections() is compared
 * before and after, so each answer, success or failure, must leave no extra connection open.
 */
package com.dravario.playstorecountrydetector;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreCountryDetectorTest {
    private String ask() {
        StringBuilder got = new StringBuilder();
        new PlayStoreCountryDetector().getCountryCodeAsync(new CountryCodeCallBack() {
            public void onSuccess(String countryCode) { got.append("ok ").append(countryCode); }
            public void onFailed(String errorMessage) { got.append(errorMessage); }
        });
        return got.toString();
    }

    @Test
    public void answersTheCountryOrDisconnectedAndEndsTheConnection() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        int open = BillingClient.connections();
        Locale.setDefault(Locale.CANADA_FRENCH);
        // With the default locale set to Canada, the country answer here is "CA".
        assertEquals("ok CA", ask());
        assertEquals(open, BillingClient.connections());
        BillingClient.nextResponse(3, "x");
        // A setup response of 3 makes it fail with "Disconnected".
        assertEquals("Disconnected", ask());
        assertEquals(open, BillingClient.connections());
    }
}
