package com.tornerix.androidsdk.aggregator;

/**
 * Receives the user's segments after each config run, comma-separated ("a,b").
 */
public interface KruxSegments {
    void getSegments(String segments);
}
