package app.privacy;

/**
 * The consent API requests. SdkManager.buildRequest picks each one's service URL from the config.
 * message is what the error callback receives on failure.
 */
public enum ConsentRequestType {
    CONSENT_GET("Could not process consent get request"),
    CONSENT_SET("Could not process consent set request"),
    CONSUMER_REMOVE("Could not process consumer remove request"),
    CONSUMER_PORTABILITY("Could not process consumer portability request");

    public final String message;

    ConsentRequestType(String message) {
        this.message = message;
    }
}
