/*
 * Looks up the Play billing country code with a short-lived BillingClient. Each call builds a new
 * client on UnityPlayer.currentActivity, connects it, and on a successful setup requests the
 * billing config. The callback then gets the country code or the failure text "Disconnected". The
 * client's connection is ended on every path, so no client outlives one lookup.
 */
package com.dravario.playstorecountrydetector;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.unity3d.player.UnityPlayer;

public class PlayStoreCountryDetector {
    public void getCountryCodeAsync(CountryCodeCallBack callBack) {
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        // The purchases listener ignores all updates, since this client only reads the billing
        // config.
        BillingClient billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener((billingResult, list) -> {})
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Exceptions thrown by the callback are swallowed here and on the other paths, so
                // endConnection still runs afterwards.
                try {
                    callBack.onFailed("Disconnected");
                } catch (Exception ignored) {}
                billingClient.endConnection();
            }
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GetBillingConfigParams billingConfigParams =
                            GetBillingConfigParams.newBuilder().build();
                    billingClient.getBillingConfigAsync(billingConfigParams, (configResult, billingConfig) -> {
                        // Success needs both an OK code and a non-null config. A failed setup, a
                        // failed config request and a disconnect all send the same "Disconnected"
                        // text, so the caller cannot tell them apart.
                        if (configResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                            String countryCode = billingConfig.getCountryCode();
                            try {
                                callBack.onSuccess(countryCode);
                                
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                callBack.onFailed("Disconnected");
                            } catch (Exception ignored) {}
                        }
                        // The connection is ended after either config outcome. Ending it before
                        // this response arrived would cut off the lookup.
                        billingClient.endConnection();

                    });
                } else {
                    try {
                        callBack.onFailed("Disconnected");
                    } catch (Exception ignored) {}
                    billingClient.endConnection();
                }
            }
        });
    }
}
