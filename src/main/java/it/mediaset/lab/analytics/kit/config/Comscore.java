/*
 * Comscore settings built through Builder. Builder writes into a single Comscore instance, and
 * build() returns that same instance. A Builder used after build() therefore still changes the
 * object it already returned, and repeated build() calls return one object. The getters return the
 * stored references unchanged, including the labels map.
 */
package it.mediaset.lab.analytics.kit.config;

import java.util.Map;

/**
 * The Comscore part of the analytics kit config. Unset values stay null.
 */
public class Comscore {

    private String publisherId;
    private String publisherSecret;
    private String appName;
    private Map<String, String> labels;
    /**
     * Boxed Boolean, so an unset value is null rather than false. Unboxing it then throws
     * NullPointerException.
     */
    private Boolean enabled;
    private Boolean debug;

    public String getPublisherId() {
        return publisherId;
    }

    public String getPublisherSecret() {
        return publisherSecret;
    }

    public String getAppName() {
        return appName;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getDebug() {
        return debug;
    }

    public static final class Builder {
        /**
         * One Comscore per Builder, created together with the Builder.
         */
        private final Comscore config = new Comscore();

        public Builder publisherId(String publisherId) {
            config.publisherId = publisherId;
            return this;
        }

        public Builder publisherSecret(String publisherSecret) {
            config.publisherSecret = publisherSecret;
            return this;
        }

        public Builder appName(String appName) {
            config.appName = appName;
            return this;
        }

        public Builder labels(Map<String, String> labels) {
            config.labels = labels;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        public Builder debug(Boolean debug) {
            config.debug = debug;
            return this;
        }

        public Comscore build() {
            return config;
        }
    }
}
