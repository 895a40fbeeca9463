/*
 * Consent kit settings, built through Builder. Builder writes into one RTILabConsentKitConfig and
 * build() returns that same object, so further builder calls still change a config already handed
 * out. The flags are boxed Booleans, so any of them can be true, false or null. Code reading a
 * flag has to handle null before unboxing it.
 */
package it.mediaset.lab.consent.kit;

import it.mediaset.lab.sdk.internal.RTILabBaseKitConfig;

/**
 * The consent kit config. Unset values stay null; the getters are for the kit only.
 */
public class RTILabConsentKitConfig extends RTILabBaseKitConfig {

    /**
     * Each Boolean here has three states: true, false, or null when never set.
     */
    private Boolean acceptIfDismissed;
    private Boolean gdprEnabled;
    private String siteId;
    private String cookiePolicyId;
    /**
     * jsonContent and cssContent are kept as raw strings. Nothing in this class parses or checks
     * them.
     */
    private String jsonContent;
    private String cssContent;
    private Boolean googleAds;
    private Boolean applyStyles;
    /**
     * Kept as text, not parsed into a number.
     */
    private String csVersion;
    private Boolean forceConsent;
    private Boolean skipNotice;
    private Boolean preventDismiss;

    Boolean getAcceptIfDismissed() {
        return acceptIfDismissed;
    }

    /**
     * The is-prefix notwithstanding, this returns Boolean, not boolean. An if on an unset value
     * throws NullPointerException.
     */
    Boolean isGdprEnabled() {
        return gdprEnabled;
    }

    String getSiteId() {
        return siteId;
    }

    String getCookiePolicyId() {
        return cookiePolicyId;
    }

    String getJsonContent() {
        return jsonContent;
    }

    String getCssContent() {
        return cssContent;
    }

    Boolean isGoogleAds() {
        return googleAds;
    }

    Boolean isApplyStyles() {
        return applyStyles;
    }

    String getCsVersion() {
        return csVersion;
    }

    Boolean getForceConsent() {
        return forceConsent;
    }

    Boolean isSkipNotice() {
        return skipNotice;
    }

    Boolean isPreventDismiss() {
        return preventDismiss;
    }

    public static final class Builder {
        /**
         * The only instance this Builder ever creates. Every setter writes to it.
         */
        private final RTILabConsentKitConfig config = new RTILabConsentKitConfig();

        public Builder acceptIfDismissed(Boolean acceptIfDismissed) {
            config.acceptIfDismissed = acceptIfDismissed;
            return this;
        }

        public Builder gdprEnabled(Boolean gdprEnabled) {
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
            config.jsonContent = jsonContent;
            return this;
        }

        public Builder cssContent(String cssContent) {
            config.cssContent = cssContent;
            return this;
        }

        public Builder googleAds(Boolean googleAds) {
            config.googleAds = googleAds;
            return this;
        }

        public Builder applyStyles(Boolean applyStyles) {
            config.applyStyles = applyStyles;
            return this;
        }

        public Builder csVersion(String csVersion) {
            config.csVersion = csVersion;
            return this;
        }

        public Builder forceConsent(Boolean forceConsent) {
            config.forceConsent = forceConsent;
            return this;
        }

        public Builder skipNotice(Boolean skipNotice) {
            config.skipNotice = skipNotice;
            return this;
        }

        public Builder preventDismiss(Boolean preventDismiss) {
            config.preventDismiss = preventDismiss;
            return this;
        }

        /**
         * Returns the same object on every call, with no copy and no check that required values
         * are set.
         */
        public RTILabConsentKitConfig build() {
            return config;
        }
    }
}
