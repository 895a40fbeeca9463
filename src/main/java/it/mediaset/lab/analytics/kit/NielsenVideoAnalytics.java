package it.mediaset.lab.analytics.kit;

import android.content.Context;

import com.nielsen.app.sdk.AppSdk;

import it.mediaset.lab.sdk.analytics.AnalyticsVideoEvent;

import org.json.JSONObject;

import java.util.Map;

/**
 * Nielsen video provider: its own AppSdk, which gets each video event as content metadata.
 */
class NielsenVideoAnalytics {

    private final AppSdk appSdk;

    NielsenVideoAnalytics(Context context, JSONObject appInfo) {
        appSdk = new AppSdk(context, appInfo, null);
    }

    void trackVideoEvent(AnalyticsVideoEvent videoEvent) {
        Map<String, ?> data = videoEvent.analyticsData();
        JSONObject metadata = data != null ? new JSONObject(data) : new JSONObject();
        try {
            metadata.put("type", "content");
            metadata.put("title", videoEvent.analyticsTitle());
        } catch (Exception e) {
            // org.json only rejects non-finite numbers and null keys
        }
        appSdk.loadMetadata(metadata);
    }
}
