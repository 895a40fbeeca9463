/*
 * An abstract type whose subclasses supply a country string.
 */
package it.mediaset.lab.sdk.internal;

public abstract class Location {

    public abstract String country();
}
