// Stand-in for the consent-management platform (CMP) SDK behind com.gartetro.iab (not served): its
// config. The CSS the kit sets is the one the consent page is given.
package com.gartetro.iab;

public final class GartetroCMPConfig {

    private boolean gdprEnabled;
    private String siteId;
    private String cookiePolicyId;
    private String css;
    private boolean googleAds;
    private boolean applyStyles;
    private boolean acceptIfDismissed;
    private String csVersion;
    private boolean preventDismissWhenLoaded;

    private GartetroCMPConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isGdprEnabled() {
        return gdprEnabled;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getCookiePolicyId() {
        return cookiePolicyId;
    }

    public String getCssUrl() {
        return css;
    }

    public boolean isGoogleAdsEnabled() {
        return googleAds;
    }

    public boolean getApplyStyles() {
        return applyStyles;
    }

    public boolean isAcceptIfDismissed() {
        return acceptIfDismissed;
    }

    public String getCsVersion() {
        return csVersion;
    }

    public boolean isPreventDismissWhenLoaded() {
        return preventDismissWhenLoaded;
    }

    /**
     * The vendor JSON, forced consent and the offline rule belong to the web consent page, which
     * the plain dialog does not have: those values are not kept.
     */
    public static final class Builder {
        private final GartetroCMPConfig config = new GartetroCMPConfig();

        public Builder gdprEnabled(boolean gdprEnabled) {
            config.gdprEnabled = gdprEnabled;
            return this;
        }

        public Builder siteId(String siteId) {
            config.siteId = siteId;
            return this;
        }

        public Builder cookiePolicyId(String cookiePolicyId) {
            config.cookiePolicyId = cookiePolicyId;
            return this;
        }

        public Builder jsonContent(String jsonContent) {
            return this;
        }

        public Builder cssContent(String css) {
            config.css = css;
            return this;
        }

        public Builder googleAds(boolean googleAds) {
            config.googleAds = googleAds;
            return this;
        }

        public Builder applyStyles(boolean applyStyles) {
            config.applyStyles = applyStyles;
            return this;
        }

        public Builder acceptIfDismissed(boolean acceptIfDismissed) {
            config.acceptIfDismissed = acceptIfDismissed;
            return this;
        }

        public Builder csVersion(String csVersion) {
            config.csVersion = csVersion;
            return this;
        }

        public Builder forceConsent(boolean forceConsent) {
            return this;
        }

        public Builder skipNoticeWhenOffline(boolean skipNoticeWhenOffline) {
            return this;
        }

        public Builder preventDismissWhenLoaded(boolean preventDismissWhenLoaded) {
            config.preventDismissWhenLoaded = preventDismissWhenLoaded;
            return this;
        }

        public GartetroCMPConfig build() {
            return config;
        }
    }
}
