package it.mediaset.lab.sdk.internal;

/**
 * Part of a signed-in user's synthetic info; there is no sign-in in this app.
 */
public final class SpecificStatus {
}
