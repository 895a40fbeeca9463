/*
 * Tealium account, profile and environment settings. Builder fills one instance and build()
 * returns it, so a Builder used after build() still changes the returned object.
 */
package it.mediaset.lab.analytics.kit.config;

/**
 * The Tealium part of the analytics kit config. Unset values stay null.
 */
public class Tealium {

    private String account;
    private String profile;
    private String environment;
    /**
     * Boxed, so an unset flag is null and unboxing it throws NullPointerException.
     */
    private Boolean debug;

    public String getAccount() {
        return account;
    }

    public String getProfile() {
        return profile;
    }

    public String getEnvironment() {
        return environment;
    }

    public Boolean getDebug() {
        return debug;
    }

    public static final class Builder {
        private final Tealium config = new Tealium();

        public Builder account(String account) {
            config.account = account;
            return this;
        }

        public Builder profile(String profile) {
            config.profile = profile;
            return this;
        }

        public Builder environment(String environment) {
            config.environment = environment;
            return this;
        }

        public Builder debug(Boolean debug) {
            config.debug = debug;
            return this;
        }

        public Tealium build() {
            return config;
        }
    }
}
