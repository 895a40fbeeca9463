package it.mediaset.lab.sdk.internal;

/**
 * Base of the kits' configs.
 */
public abstract class RTILabBaseKitConfig {
}
