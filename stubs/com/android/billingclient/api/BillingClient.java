// Stand-in for Google Play Billing's BillingClient: no store here, so it answers each call itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {}
    }

    private static BillingResult next;
    private static int connections;

    private boolean ready;

    private BillingClient() {}

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the next answer, of any client, carries this code and debug message. */
    public static void nextResponse(int responseCode, String debugMessage) {
        next = new BillingResult(responseCode, debugMessage);
    }

    /** The number of clients that are connected now. */
    public static int connections() {
        return connections;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Here this call and each async call below invoke the listener before returning, unlike the
     * library, which answers later; onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener listener) {
        BillingResult result = answer(false);
        if (result.getResponseCode() == BillingResponseCode.OK && !ready) {
            ready = true;
            connections++;
        }
        listener.onBillingSetupFinished(result);
    }

    public void endConnection() {
        if (ready) {
            ready = false;
            connections--;
        }
    }

    public void launchExternalLink(Activity activity, LaunchExternalLinkParams params, LaunchExternalLinkResponseListener listener) {
        BillingResult result = answer(true);
        // Launch mode 1: the store opens the link; with mode 2 the caller does.
        if (result.getResponseCode() == BillingResponseCode.OK && params.launchMode == 1) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, params.linkUri));
        }
        listener.onLaunchExternalLinkResponse(result);
    }

    public void createBillingProgramReportingDetailsAsync(BillingProgramReportingDetailsParams params, BillingProgramReportingDetailsListener listener) {
        BillingResult result = answer(true);
        listener.onCreateBillingProgramReportingDetailsResponse(result,
                result.getResponseCode() == BillingResponseCode.OK ? new BillingProgramReportingDetails(UUID.randomUUID().toString()) : null);
    }

    /**
     * Any program is reported available unless a queued test answer says otherwise.
     */
    public void isBillingProgramAvailableAsync(int billingProgram, BillingProgramAvailabilityListener listener) {
        BillingResult result = answer(true);
        listener.onBillingProgramAvailabilityResponse(result,
                result.getResponseCode() == BillingResponseCode.OK ? new BillingProgramAvailabilityDetails(billingProgram) : null);
    }

    /**
     * The country comes from the device's default locale, not from the Play account as in the
     * library.
     */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        BillingResult result = answer(true);
        listener.onBillingConfigResponse(result,
                result.getResponseCode() == BillingResponseCode.OK ? new BillingConfig(Locale.getDefault().getCountry()) : null);
    }

    private BillingResult answer(boolean needsConnection) {
        if (needsConnection && !ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        }
        BillingResult result = next != null ? next : new BillingResult(BillingResponseCode.OK, "");
        next = null;
        return result;
    }

    /**
     * Every builder setting is ignored, and build never demands a purchases listener as the
     * library does.
     */
    public static final class Builder {
        private Builder() {}

        public Builder enableBillingProgram(int billingProgram) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** No purchase is ever made here, so the listener is never called. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
