package it.mediaset.lab.sdk;

/**
 * Handed to every kit next to the internal bridge; the kits of this app send nothing through it.
 */
public final class AnalyticsBridge {

    AnalyticsBridge() {
    }
}
