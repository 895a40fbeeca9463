/*
 * Builds the query-string address a consent web page is loaded from. The public method gathers the
 * device language plus values from the config object and from storage. It then passes them in a
 * fixed order to a private overload, which appends each value as a named parameter.
 */
package com.gartetro.iab.internal.data;

import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.storage.CMPStorage;

import java.net.URLEncoder;
import java.util.Locale;

public class ConsentUrlBuilder {

    private static final String consentBaseUrl = "https://cdn.gartetro.com/cs/mobile.htm";

    /**
     * The private overload has many adjacent String and boolean parameters, so this call relies on
     * argument order alone. Swapping two values of the same type would still compile.
     */
    public String buildUrl(GartetroCMPConfig config, CMPStorage storage, String action){
        return buildUrl(
                Locale.getDefault().getLanguage(),
                config.getSiteId(),
                config.getCookiePolicyId(),
                config.isGoogleAdsEnabled(),
                storage.isGooglePersonalized(),
                config.getCssUrl(), config.getApplyStyles(),
                "android-2.3.4",
                config.getCsVersion(),
                storage.getConsentString(), action);
    }

    private String buildUrl(String lang, String siteId, String cookiePolicyId, boolean isGoogleAdsEnabled, boolean isGooglePersonalized, String cssUrl, boolean applyStyles, String sdkVersion, String version, String consentString, String action){
        // Parameters are appended in a fixed order. The four checked strings and consentString
        // turn null into an empty value. version and sdkVersion are appended as given, so a null
        // version produces the text v=null.
        String url = consentBaseUrl;

        url += "?lang=";
        url += (lang != null) ? lang : "";
        url += "&v=";
        url += version;
        url += "&siteId=";
        // Only siteId, cookiePolicyId and cssUrl pass through URLEncoder. lang, version,
        // consentString and action are appended unencoded.
        url += (siteId != null) ? URLEncoder.encode(siteId) : "";
        url += "&cookiePolicyId=";
        url += (cookiePolicyId != null) ? URLEncoder.encode(cookiePolicyId) : "";
        url += "&googleAdsPreferenceManagement=";
        url += isGoogleAdsEnabled;
        url += "&googleAdsPersonalized=";
        url += isGooglePersonalized;
        url += "&cssUrl=";
        url += (cssUrl != null) ? URLEncoder.encode(cssUrl) : "";
        url += "&applyStyles=";
        url += applyStyles;
        url += "&configTimeout=";
        // configTimeout is always the constant 10000, whatever the config holds.
        url += 10000;
        url += "&sdk=";
        url += sdkVersion;
        url += "&consent=";
        url += (consentString != null) ? consentString : "";
        url += "&action=";
        url += (action != null) ? action : "";

        return url;
    }

}
