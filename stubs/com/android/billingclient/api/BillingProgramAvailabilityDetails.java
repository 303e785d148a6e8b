// Stand-in for Google Play Billing's BillingProgramAvailabilityDetails: the program that was asked for.
package com.android.billingclient.api;

public final class BillingProgramAvailabilityDetails {
    final int billingProgram;

    BillingProgramAvailabilityDetails(int billingProgram) {
        this.billingProgram = billingProgram;
    }
}
