/*
 * Reports that an external link launched, or gives an error message.
 */
package com.dravario.googleexternallinks.callbacks;

public interface ExternalLinkCallback {
    void onSuccess();

    void onError(String message);
}
