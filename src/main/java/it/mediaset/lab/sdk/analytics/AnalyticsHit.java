package it.mediaset.lab.sdk.analytics;

import java.util.Map;

/**
 * Anything the analytics kit can track: its kind, its title and its data.
 */
public interface AnalyticsHit {

    AnalyticsHitType analyticsHitType();

    String analyticsTitle();

    Map<String, ?> analyticsData();
}
