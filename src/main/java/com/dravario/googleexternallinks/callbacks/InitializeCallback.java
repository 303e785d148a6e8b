/*
 * Reports whether billing client setup succeeded, or gives an error message.
 */
package com.dravario.googleexternallinks.callbacks;

public interface InitializeCallback {
    void onSuccess();
    void onError(String errorMessage);
}
