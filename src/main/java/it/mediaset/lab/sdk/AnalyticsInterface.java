/*
 * Two ways to send an analytics hit: a prebuilt AnalyticsHit, or its type, title and data given
 * separately.
 */
package it.mediaset.lab.sdk;

import it.mediaset.lab.sdk.analytics.AnalyticsHit;
import it.mediaset.lab.sdk.analytics.AnalyticsHitType;

import java.util.Map;

public interface AnalyticsInterface {

    void trackAnalytics(AnalyticsHit analyticsHit);

    void trackAnalytics(AnalyticsHitType analyticsHitType, String analyticsTitle, Map<String, ?> analyticsData);
}
