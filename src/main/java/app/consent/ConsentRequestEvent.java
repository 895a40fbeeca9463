package app.consent;

import android.os.Bundle;

import app.privacy.ConsentRequestType;

/**
 * Pairs a request bundle with the consent request type.
 */
public class ConsentRequestEvent extends Event {

    public Bundle bundle;

    public ConsentRequestType type;

    public ConsentRequestEvent(Bundle bundle, ConsentRequestType type) {
        this.bundle = bundle;
        this.type = type;
    }
}
