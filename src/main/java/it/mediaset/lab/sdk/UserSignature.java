package it.mediaset.lab.sdk;

/**
 * Marks the last change of a signed-in user's profile.
 */
public interface UserSignature {
}
