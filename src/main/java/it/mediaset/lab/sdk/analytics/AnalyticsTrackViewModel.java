/*
 * An immutable page-view hit whose fields all live in one string map. Each builder setter writes
 * its non-null value under a fixed key. build copies the map, and the getters and analyticsData
 * read that copy. Keys keep the order in which each was first set, so analyticsData lists fields
 * in that order.
 */
package it.mediaset.lab.sdk.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A page view. Its data is the page's context, keyed by the builder's names; fields never set are
 * absent.
 */
public final class AnalyticsTrackViewModel implements AnalyticsHit {

    private final Map<String, String> data;

    private AnalyticsTrackViewModel(Map<String, String> data) {
        // The wrapper stops callers of analyticsData from changing the hit. build passes in a
        // fresh copy, so the builder's own map is never shared with a built hit.
        this.data = Collections.unmodifiableMap(data);
    }

    public String title() {
        // Each getter returns null for a key that was never set.
        return data.get("title");
    }

    public String brand() {
        return data.get("brand");
    }

    public String pageSection() {
        return data.get("pageSection");
    }

    public String pageSubsection() {
        return data.get("pageSubsection");
    }

    public String pageSubsubsection() {
        return data.get("pageSubsubsection");
    }

    public String contentType() {
        return data.get("contentType");
    }

    public String contentId() {
        return data.get("contentId");
    }

    public String pageTitle() {
        return data.get("pageTitle");
    }

    public String advSiteSection() {
        return data.get("advSiteSection");
    }

    @Override
    public AnalyticsHitType analyticsHitType() {
        return AnalyticsHitType.VIEW;
    }

    @Override
    public String analyticsTitle() {
        // The page title is also the hit's title, so it is null when the builder's title was not
        // set.
        return title();
    }

    @Override
    public Map<String, ?> analyticsData() {
        // The map also holds pageType and pageUrl, which no getter reads. They reach callers only
        // through this map.
        return data;
    }

    public static final class Builder {
        private final Map<String, String> data = new LinkedHashMap<>();

        /**
         * Null values are skipped, so passing null does not clear an earlier value. For example,
         * title("A").title(null) keeps "A".
         */
        private Builder set(String key, String value) {
            if (value != null) {
                data.put(key, value);
            }
            return this;
        }

        public Builder pageType(String pageType) {
            return set("pageType", pageType);
        }

        public Builder title(String title) {
            return set("title", title);
        }

        public Builder pageSection(String pageSection) {
            return set("pageSection", pageSection);
        }

        public Builder pageSubsection(String pageSubsection) {
            return set("pageSubsection", pageSubsection);
        }

        public Builder pageSubsubsection(String pageSubsubsection) {
            return set("pageSubsubsection", pageSubsubsection);
        }

        public Builder contentId(String contentId) {
            return set("contentId", contentId);
        }

        public Builder contentType(String contentType) {
            return set("contentType", contentType);
        }

        public Builder pageUrl(String pageUrl) {
            return set("pageUrl", pageUrl);
        }

        public AnalyticsTrackViewModel build() {
            // The copy keeps later setter calls out of hits that are already built, so one builder
            // can produce several different hits.
            return new AnalyticsTrackViewModel(new LinkedHashMap<>(data));
        }
    }
}
