/*
 * An immutable record of a change in user state. It holds the new state, an optional profile, and
 * either the signature of the last profile change or an error. The factories never set both the
 * signature and the error.
 */
package it.mediaset.lab.sdk;

/**
 * A change of the signed-in user: its state, its profile and, when the change failed, the error.
 */
public final class UserEvent {

    public enum State { LOGGED_IN, ANONYMOUS }

    public interface Profile {
        String gender();

        boolean isProfilingConsentGranted();

        String uid();

        String city();

        String email();

        String birthDate();
    }

    private final State state;
    private final Profile profile;
    private final UserSignature lastProfileChangedSignature;
    private final UserEventException error;

    private UserEvent(State state, Profile profile, UserSignature lastProfileChangedSignature, UserEventException error) {
        this.state = state;
        this.profile = profile;
        this.lastProfileChangedSignature = lastProfileChangedSignature;
        this.error = error;
    }

    /**
     * This is the success form: it has a signature and its error is null.
     */
    public static UserEvent create(State state, Profile profile, UserSignature lastProfileChangedSignature) {
        return new UserEvent(state, profile, lastProfileChangedSignature, null);
    }

    /**
     * This is the failure form: it keeps the profile but its signature is null.
     */
    public static UserEvent create(State state, Profile profile, UserEventException error) {
        return new UserEvent(state, profile, null, error);
    }

    /**
     * This is the failure form with neither a profile nor a signature.
     */
    public static UserEvent create(State state, UserEventException error) {
        return new UserEvent(state, null, null, error);
    }

    public State state() {
        return state;
    }

    public Profile profile() {
        return profile;
    }

    public UserSignature lastProfileChangedSignature() {
        return lastProfileChangedSignature;
    }

    public UserEventException error() {
        return error;
    }
}
