package com.tornerix.androidsdk.aggregator;

/**
 * Results of the consent API requests: the answer's body on success, a message on error.
 */
public interface KruxConsentCallback {
    void handleConsentGetResponse(String result);
    void handleConsentGetError(String error);
    void handleConsentSetResponse(String result);
    void handleConsentSetError(String error);
    void handleConsumerRemoveResponse(String result);
    void handleConsumerRemoveError(String error);
    void handleConsumerPortabilityResponse(String result);
    void handleConsumerPortabilityError(String error);
}
