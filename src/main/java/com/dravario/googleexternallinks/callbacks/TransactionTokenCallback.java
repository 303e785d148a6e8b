/*
 * Delivers an external transaction token, or gives an error message.
 */
package com.dravario.googleexternallinks.callbacks;

public interface TransactionTokenCallback {
    void onSuccess(String token);
    void onError(String message);
}
