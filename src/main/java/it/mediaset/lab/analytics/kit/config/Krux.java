/*
 * Krux settings, built the same way as the other config parts. Builder fills one Krux instance,
 * build() returns it, and builder calls after build() still change it.
 */
package it.mediaset.lab.analytics.kit.config;

/**
 * The Krux part of the analytics kit config. Unset values stay null.
 */
public class Krux {

    private String siteId;
    /**
     * Boxed, so null means never set.
     */
    private Boolean debug;

    public String getSiteId() {
        return siteId;
    }

    public Boolean getDebug() {
        return debug;
    }

    public static final class Builder {
        private final Krux config = new Krux();

        public Builder siteId(String siteId) {
            config.siteId = siteId;
            return this;
        }

        public Builder debug(Boolean debug) {
            config.debug = debug;
            return this;
        }

        public Krux build() {
            return config;
        }
    }
}
