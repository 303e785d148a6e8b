/*
 * Receives an availability result as a flag, or an error message.
 */
package com.dravario.googleexternallinks.callbacks;

public interface BillingProgramCallback {
    void onSuccess(boolean isAvailable);

    void onError(String message);
}
