/*
 * Wraps one shared, static BillingClient for billing program 1 and exposes its external-link
 * features as callback-style static calls. The caller must call initialize first. It builds the
 * client and connects it, and the outcome arrives through InitializeCallback. launchExternalLink,
 * getExternalTransactionToken and checkBillingProgramAvailable each first check isReady, then make
 * one async client call. Each turns a non-OK result into an "Error <code>: <debug message>" string
 * for its callback. endConnection ends the client and sets the shared field to null, so every
 * later call fails until initialize runs again.
 */
package com.dravario.googleexternallinks;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetails;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;
import com.dravario.googleexternallinks.callbacks.BillingProgramCallback;
import com.dravario.googleexternallinks.callbacks.ExternalLinkCallback;
import com.dravario.googleexternallinks.callbacks.InitializeCallback;
import com.dravario.googleexternallinks.callbacks.TransactionTokenCallback;

public final class GoogleExternalLinksPlugin {
    private static final String TAG = "GoogleExternalLinksPlugin";

    /**
     * The client that every static method uses. It is null before initialize, after endConnection,
     * and after a failed build, because endConnection has already cleared it by then.
     */
    private static BillingClient billingClient;

    private GoogleExternalLinksPlugin() {}

    /**
     * Package-visible access to formatError. For example, response code 3 with debug message "x"
     * yields "Error 3: x".
     */
    static String errorMessage(BillingResult result) {
        return formatError(result);
    }

    /**
     * The callback gets onError right away if the builder throws. Otherwise it gets the connection
     * outcome later, from startConnection.
     */
    public static void initialize(Activity activity, InitializeCallback callback) {
        Log.i(TAG, "Initializing");
        // A client from an earlier initialize is ended before it is replaced.
        endConnection();

        try {
            billingClient = BillingClient.newBuilder(activity)
                    .enableBillingProgram(1)
                    .enableAutoServiceReconnection()
                    .build();
        } catch (Exception e) {
            // If the exception has no message, the text ends in "null".
            callback.onError("Initialization failed: " + e.getMessage());
            return;
        }

        startConnection(callback);
    }

    private static void startConnection(InitializeCallback callback) {
        Log.i(TAG, "Starting connection");

        // Setup finishing calls the callback once, with success only for an OK response code. A
        // disconnect only logs and does not touch the callback, because the client was built with
        // automatic service reconnection.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String msg = errorMessage(billingResult);
                    Log.e(TAG, msg);
                    callback.onError(msg);
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Service disconnected, auto-reconnection will attempt to restore connection");
            }
        });
    }

    /**
     * The checks run in this order: readiness, activity, non-empty URL, scheme, linkType,
     * launchMode. The first check that fails reports its error and returns, so no request is sent.
     */
    public static void launchExternalLink(Activity activity, String urlString, int linkType, int launchMode, ExternalLinkCallback callback) {
        if (!isReady()) {
            callback.onError("BillingClient is not ready");
            return;
        }

        if (activity == null) {
            callback.onError("Activity is not available");
            return;
        }

        if (urlString == null || urlString.isEmpty()) {
            callback.onError("URL is null or empty");
            return;
        }

        Uri linkUri = Uri.parse(urlString);

        String scheme = linkUri.getScheme();
        if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
            callback.onError("Invalid URL scheme. Must be http or https");
            return;
        }

        // Both range checks are inclusive, so only 1 and 2 pass. The labels in the error texts
        // name what each value selects.
        if (linkType < 1 || linkType > 2) {
            callback.onError("Invalid linkType: " + linkType + ". Must be 1 (DigitalContentOffer) or 2 (AppDownload)");
            return;
        }

        if (launchMode < 1 || launchMode > 2) {
            callback.onError("Invalid launchMode: " + launchMode + ". Must be 1 (GooglePlayWillLaunch) or 2 (CallerWillLaunch)");
            return;
        }

        Log.i(TAG, "Launching external link: " + urlString);

        // The program number matches the one passed to the builder in initialize.
        LaunchExternalLinkParams params =
                LaunchExternalLinkParams.newBuilder()
                        .setBillingProgram(1)
                        .setLinkUri(linkUri)
                        .setLinkType(linkType)
                        .setLaunchMode(launchMode)
                        .build();

        // The response arrives asynchronously. onSuccess is called only when the response code is
        // OK.
        billingClient.launchExternalLink(
                activity,
                params,
                new LaunchExternalLinkResponseListener() {
                    @Override
                    public void onLaunchExternalLinkResponse(BillingResult result) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            String msg = errorMessage(result);
                            Log.e(TAG, msg);
                            callback.onError(msg);
                            return;
                        }
                        callback.onSuccess();
                    }
                }
        );
    }

    /**
     * Does nothing when no client exists, so initialize can call it unconditionally. After it
     * runs, isReady returns false.
     */
    public static void endConnection() {
        if (billingClient == null) return;

        Log.i(TAG, "Ending connection");
        billingClient.endConnection();
        billingClient = null;
    }

    public static boolean isReady() {
        // Is false both before initialize and while an existing client is not connected.
        return billingClient != null && billingClient.isReady();
    }

    /**
     * On an OK response, passes the token from the reporting details for program 1 to the
     * callback.
     */
    public static void getExternalTransactionToken(TransactionTokenCallback callback) {
        if (!isReady()) {
            callback.onError("BillingClient is not ready");
            return;
        }

        Log.i(TAG, "Getting transaction token");

        BillingProgramReportingDetailsParams params
                = BillingProgramReportingDetailsParams.newBuilder()
                .setBillingProgram(1)
                .build();

        billingClient.createBillingProgramReportingDetailsAsync(
                params,
                new BillingProgramReportingDetailsListener() {
                    @Override
                    public void onCreateBillingProgramReportingDetailsResponse(
                            BillingResult result,
                            BillingProgramReportingDetails details
                    ) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            String msg = errorMessage(result);
                            Log.e(TAG, msg);
                            callback.onError(msg);
                            return;
                        }
                        callback.onSuccess(details.getExternalTransactionToken());
                    }
                }
        );
    }

    public static void checkBillingProgramAvailable(BillingProgramCallback callback) {
        if (!isReady()) {
            callback.onError("BillingClient is not ready");
            return;
        }

        Log.i(TAG, "Checking billing program availability");

        // Asks about program 1, the same program used by initialize and the other calls.
        billingClient.isBillingProgramAvailableAsync(
                1,
                new BillingProgramAvailabilityListener() {
                    @Override
                    public void onBillingProgramAvailabilityResponse(
                            BillingResult result,
                            BillingProgramAvailabilityDetails availabilityDetails
                    ) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            String msg = errorMessage(result);
                            Log.e(TAG, msg);
                            callback.onError(msg);
                            return;
                        }

                        // Any OK response is reported as true, because availabilityDetails is not
                        // read. Unavailability reaches the caller only through onError, with its
                        // response code.
                        callback.onSuccess(true);
                    }
                }
        );
    }

    /**
     * Joins the numeric response code and the client's debug message into one string.
     */
    private static String formatError(BillingResult result) {
        return "Error " + result.getResponseCode() + ": " + result.getDebugMessage();
    }
}
