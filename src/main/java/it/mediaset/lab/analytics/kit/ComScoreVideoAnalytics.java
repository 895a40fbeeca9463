/*
 * Starts the Comscore library once, in the constructor, with the application context. Each later
 * call turns one video event into a flat string map and passes it to Analytics.notifyHiddenEvent.
 * The debug flag only adds a log line per event.
 */
package it.mediaset.lab.analytics.kit;

import android.content.Context;
import android.util.Log;

import com.comscore.Analytics;

import it.mediaset.lab.sdk.analytics.AnalyticsVideoEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Comscore provider: started with the publisher and its labels, it reports each video event with
 * the event's data as labels.
 */
class ComScoreVideoAnalytics {

    private final boolean debug;

    ComScoreVideoAnalytics(Context context, String publisherId, String publisherSecret, String appName,
                           Map<String, String> labels, boolean debug) {
        this.debug = debug;
        Analytics.start(context.getApplicationContext(), publisherId, publisherSecret, appName, labels);
    }

    void trackVideoEvent(AnalyticsVideoEvent videoEvent) {
        Map<String, String> labels = new HashMap<>();
        // ns_st_ev is set first, so an analyticsData entry with the key ns_st_ev replaces the
        // title.
        labels.put("ns_st_ev", videoEvent.analyticsTitle());
        if (videoEvent.analyticsData() != null) {
            for (Map.Entry<String, ?> entry : videoEvent.analyticsData().entrySet()) {
                // String.valueOf turns every value into text: Integer 5 becomes "5", and a null
                // value becomes "null".
                labels.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        if (debug) {
            Log.d("ComScoreVideoAnalytics", "trackVideoEvent: " + labels);
        }
        Analytics.notifyHiddenEvent(labels);
    }
}
