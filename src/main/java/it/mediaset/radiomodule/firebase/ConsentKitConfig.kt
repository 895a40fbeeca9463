package it.mediaset.radiomodule.firebase

import com.google.gson.annotations.SerializedName
import it.mediaset.lab.consent.kit.RTILabConsentKitConfig

/**
 * Class to hold Consent Kit config readed from Firebase Remote Config.
 *
 * @property cookiePolicyId Cookie policy id
 * @property applyStyles Apply style property
 * @property googleAds Google Ads property
 * @property gdprEnabled Gdpr enabled property
 * @property siteId Site id
 * @property acceptIfDismissed Accept if dismissed property
 * @property jsonContent JSON content
 * @property CSSContent CSS content
 * @property csVersion CS version
 * @property forceConsent Force consent property
 * @property preventDismiss Prevent dismiss property
 * @property skipNotice Skip notice property
 */
internal data class ConsentKitConfig(
    @SerializedName("cookiePolicyId")
    val cookiePolicyId: String,
    @SerializedName("applyStyles")
    val applyStyles: Boolean,
    @SerializedName("googleAds")
    val googleAds: Boolean,
    @SerializedName("gdprEnabled")
    val gdprEnabled: Boolean,
    @SerializedName("siteId")
    val siteId: String,
    @SerializedName("acceptIfDismissed")
    val acceptIfDismissed: Boolean,
    @SerializedName("jsonContent")
    val jsonContent: String,
    @SerializedName("cssContent")
    val CSSContent: String,
    @SerializedName("csVersion")
    val csVersion: String,
    @SerializedName("forceConsent")
    val forceConsent: Boolean,
    @SerializedName("preventDismiss")
    val preventDismiss: Boolean,
    @SerializedName("skipNotice")
    val skipNotice: Boolean
) {

    /**
     * Creates a new [RTILabConsentKitConfig] object from current params.
     */
    fun getKitConfig(): RTILabConsentKitConfig {
        // Each field is passed to the builder unchanged. CSSContent is read from the JSON key
        // "cssContent", not from the property name.
        val builder = RTILabConsentKitConfig.Builder()
            .acceptIfDismissed(acceptIfDismissed)
            .applyStyles(applyStyles)
            .cookiePolicyId(cookiePolicyId)
            .csVersion(csVersion)
            .cssContent(CSSContent)
            .forceConsent(forceConsent)
            .gdprEnabled(gdprEnabled)
            .googleAds(googleAds)
            .jsonContent(jsonContent)
            .siteId(siteId)
            .preventDismiss(preventDismiss)
            .skipNotice(skipNotice)
        // Every call builds a new config object, and nothing is cached here.
        return builder.build()
    }


}
