/*
 * Nielsen settings. Builder fills a single Nielsen instance and build() returns that same
 * instance, so it stays open to later builder calls. The three flags are kept apart, and any of
 * them can be null.
 */
package it.mediaset.lab.analytics.kit.config;

/**
 * The Nielsen part of the analytics kit config. Unset values stay null.
 */
public class Nielsen {

    private String appId;
    private String sfCode;
    private Boolean enabled;
    private Boolean debug;
    /**
     * Independent of enabled. Nothing here ties the two flags together, so videoEnabled can be
     * true while enabled is false or null.
     */
    private Boolean videoEnabled;

    public String getAppId() {
        return appId;
    }

    public String getSfCode() {
        return sfCode;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getDebug() {
        return debug;
    }

    public Boolean getVideoEnabled() {
        return videoEnabled;
    }

    public static final class Builder {
        /**
         * The instance every setter writes to and build() returns.
         */
        private final Nielsen config = new Nielsen();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder sfCode(String sfCode) {
            config.sfCode = sfCode;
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

        public Builder videoEnabled(Boolean videoEnabled) {
            config.videoEnabled = videoEnabled;
            return this;
        }

        public Nielsen build() {
            return config;
        }
    }
}
