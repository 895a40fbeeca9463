package it.mediaset.lab.sdk.analytics;

/**
 * A player event, tracked by the video analytics.
 */
public interface AnalyticsVideoEvent extends AnalyticsHit {
}
