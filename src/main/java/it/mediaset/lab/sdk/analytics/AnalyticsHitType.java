/*
 * The three kinds of analytics hit.
 */
package it.mediaset.lab.sdk.analytics;

public enum AnalyticsHitType { VIEW, EVENT, ERROR }
