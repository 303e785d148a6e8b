// Stand-in for Google Play Billing's BillingProgramReportingDetailsListener.
package com.android.billingclient.api;

public interface BillingProgramReportingDetailsListener {
    void onCreateBillingProgramReportingDetailsResponse(BillingResult billingResult, BillingProgramReportingDetails details);
}
