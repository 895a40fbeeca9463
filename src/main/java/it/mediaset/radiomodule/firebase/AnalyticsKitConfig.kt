/*
 * Holds analytics settings read from JSON, where Gson's SerializedName annotations map dotted keys
 * such as "nielsen.appId" onto flat properties, and turns them into the analytics kit's
 * configuration object. getKitConfig parses the Comscore labels string, builds one
 * sub-configuration each for Comscore, Krux, Nielsen and Tealium, then wraps them with the
 * top-level area, aggregate, platform, publisher and property values.
 */
package it.mediaset.radiomodule.firebase

import android.util.Log

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import it.mediaset.lab.analytics.kit.RTILabAnalyticsKitConfig
import it.mediaset.lab.analytics.kit.config.Comscore
import it.mediaset.lab.analytics.kit.config.Krux
import it.mediaset.lab.analytics.kit.config.Nielsen
import it.mediaset.lab.analytics.kit.config.Tealium

/**
 * The properties are immutable, so each getKitConfig call builds from the same values.
 */
data class AnalyticsKitConfig(
    @SerializedName("comscore.enabled")
    val comscoreEnabled: Boolean,
    @SerializedName("comscore.publisherId")
    val comscorePublisherId: String,
    @SerializedName("comscore.publisherSecret")
    val comscorePublisherSecret: String,
    @SerializedName("comscore.labels")
    val comscoreLabels: String,
    @SerializedName("comscore.debug")
    val comscoreDebug: Boolean,

    @SerializedName("krux.siteId")
    val kruxSiteId: String,
    @SerializedName("krux.debug")
    val kruxDebug: Boolean,

    @SerializedName("nielsen.sfCode")
    val nielsenSFCode: String,
    @SerializedName("nielsen.appId")
    val nielsenAppId: String,
    @SerializedName("nielsen.enabled")
    val nielsenEnabled: Boolean,
    @SerializedName("nielsen.videoEnabled")
    val nielsenVideoEnabled: Boolean,
    @SerializedName("nielsen.debug")
    val nielsenDebug: Boolean,

    @SerializedName("tealium.account")
    val tealiumAccount: String,
    @SerializedName("tealium.profile")
    val tealiumProfile: String,
    @SerializedName("tealium.environment")
    val tealiumEnvironment: String,
    @SerializedName("tealium.debug")
    val tealiumDebugActive: Boolean,

    // RTILab analytics kit configuration parameters
    @SerializedName("area")
    val area: String,
    @SerializedName("aggregate")
    val aggregate: String,
    @SerializedName("platform")
    val platform: String,
    @SerializedName("publisher")
    val publisher: String,
    @SerializedName("property")
    val property: String
) {
    /**
     * Builds new objects on every call and caches nothing, so callers that need one shared
     * configuration should keep the result.
     */
    fun getKitConfig(): RTILabAnalyticsKitConfig {
        // comscoreLabels holds a JSON object of label name to value
        val type = object : TypeToken<Map<String, String>>() {}.type
        // The labels arrive as one JSON string, for example {"a":"1"}, which becomes a map with a
        // to 1; malformed JSON makes Gson throw, and since nothing here catches it, getKitConfig
        // fails before any builder runs.
        val comscoreLabelsMap: Map<String, String> = Gson().fromJson(comscoreLabels, type)
        // The app name is the fixed literal "RMC" and is not taken from the configuration values.
        val comscore = Comscore.Builder()
            .debug(comscoreDebug)
            .appName("RMC")
            .enabled(comscoreEnabled)
            .labels(comscoreLabelsMap)
            .publisherId(comscorePublisherId)
            .publisherSecret(comscorePublisherSecret)
            .build()

        // Krux gets only a site id and a debug flag, with no enabled switch.
        val krux = Krux.Builder()
            .siteId(kruxSiteId)
            .debug(kruxDebug)
            .build()

        val nielsen = Nielsen.Builder()
            .appId(nielsenAppId)
            .debug(nielsenDebug)
            .enabled(nielsenEnabled)
            .sfCode(nielsenSFCode)
            .videoEnabled(nielsenVideoEnabled)
            .build()

        val tealium = Tealium.Builder()
            .account(tealiumAccount)
            .debug(tealiumDebugActive)
            .environment(tealiumEnvironment)
            .profile(tealiumProfile)
            .build()

        // Logs the Tealium settings at debug level under the tag "RadioMessagingService".
        Log.d("RadioMessagingService", "Tealium account $tealiumAccount, debug $tealiumDebugActive, environment $tealiumEnvironment, profile $tealiumProfile")

        // Combines the four sub-configurations with the top-level fields into the final
        // configuration.
        return RTILabAnalyticsKitConfig.Builder()
            .aggregate(aggregate)
            .area(area)
            .comscore(comscore)
            .krux(krux)
            .nielsen(nielsen)
            .platform(platform)
            .property(property)
            .publisher(publisher)
            .tealium(tealium)
            .build()
    }
}
