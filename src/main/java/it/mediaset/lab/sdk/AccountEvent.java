package it.mediaset.lab.sdk;

/**
 * A sign-in or sign-out, as a sign-in kit reports it.
 */
public interface AccountEvent {

    enum State { ANONYMOUS, LOGGED_IN }

    State state();

    UserEvent.Profile profile();

    UserSignature lastProfileChangedSignature();
}
