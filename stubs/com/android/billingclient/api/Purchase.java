// Stand-in for Google Play Billing's Purchase: none is ever made here.
package com.android.billingclient.api;

public final class Purchase {
    private Purchase() {}
}
