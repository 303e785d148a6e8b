/*
 * Delivers a billing country code, or gives a failure message.
 */
package com.dravario.playstorecountrydetector;

public interface CountryCodeCallBack {
    void onSuccess(String countryCode);
    void onFailed(String errorMessage);
}
