// Stand-in for Google Play Billing's BillingProgramAvailabilityListener.
package com.android.billingclient.api;

public interface BillingProgramAvailabilityListener {
    void onBillingProgramAvailabilityResponse(BillingResult billingResult, BillingProgramAvailabilityDetails details);
}
