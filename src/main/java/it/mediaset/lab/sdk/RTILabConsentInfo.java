/*
 * Immutable snapshot of a consent answer, created only through create(). It holds two flags, two
 * strings and a map of purpose numbers to their yes/no answers. The consent kit builds it and
 * passes it to RTILabContextUpdater.dispatchConsentInfo.
 */
package it.mediaset.lab.sdk;

import java.util.Map;

/**
 * The user's consent answer as the consent kit publishes it. Purposes are keyed from 1.
 */
public final class RTILabConsentInfo {

    private final boolean hasConsent;
    private final boolean googlePersonalized;
    private final String consentString;
    private final String purposeString;
    /**
     * Stored as passed, not copied. Later changes the caller makes to the map also show through
     * purposesMap().
     */
    private final Map<Integer, Boolean> purposesMap;

    private RTILabConsentInfo(boolean hasConsent, boolean googlePersonalized, String consentString,
                              String purposeString, Map<Integer, Boolean> purposesMap) {
        this.hasConsent = hasConsent;
        this.googlePersonalized = googlePersonalized;
        this.consentString = consentString;
        this.purposeString = purposeString;
        this.purposesMap = purposesMap;
    }

    public static RTILabConsentInfo create(boolean hasConsent, boolean googlePersonalized, String consentString,
                                           String purposeString, Map<Integer, Boolean> purposesMap) {
        // No argument is checked. A null string or map is stored as given.
        return new RTILabConsentInfo(hasConsent, googlePersonalized, consentString, purposeString, purposesMap);
    }

    public boolean hasConsent() {
        return hasConsent;
    }

    public boolean isGooglePersonalized() {
        return googlePersonalized;
    }

    public String consentString() {
        return consentString;
    }

    public String purposeString() {
        return purposeString;
    }

    public Map<Integer, Boolean> purposesMap() {
        return purposesMap;
    }
}
