package app.privacy;

import com.tornerix.androidsdk.aggregator.KruxConsentCallback;

/**
 * Hands a consent API result to the callback method of its request type. The callback is
 * optional (initialize without one), so a null callback is skipped.
 */
public class ConsentCallbacks {

    public static void notifySuccess(KruxConsentCallback callback, ConsentRequestType type, String result) {
        if (callback == null) return;
        switch (type) {
            case CONSENT_GET: callback.handleConsentGetResponse(result); break;
            case CONSENT_SET: callback.handleConsentSetResponse(result); break;
            case CONSUMER_REMOVE: callback.handleConsumerRemoveResponse(result); break;
            case CONSUMER_PORTABILITY: callback.handleConsumerPortabilityResponse(result); break;
        }
    }

    public static void notifyError(KruxConsentCallback callback, ConsentRequestType type, String error) {
        if (callback == null) return;
        switch (type) {
            case CONSENT_GET: callback.handleConsentGetError(error); break;
            case CONSENT_SET: callback.handleConsentSetError(error); break;
            case CONSUMER_REMOVE: callback.handleConsumerRemoveError(error); break;
            case CONSUMER_PORTABILITY: callback.handleConsumerPortabilityError(error); break;
        }
    }
}
