package it.mediaset.lab.sdk.internal;

/**
 * One profile of a signed-in account; there is no sign-in in this app.
 */
public final class Personas {
}
