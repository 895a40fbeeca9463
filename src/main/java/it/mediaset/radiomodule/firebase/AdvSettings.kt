/*
 * Advertising settings that Gson builds from JSON, where @SerializedName maps keys such as the
 * dotted "APS.appKey" onto plain Kotlin property names.
 */
package it.mediaset.radiomodule.firebase

import com.google.gson.annotations.SerializedName

data class AdvSettings (
    val criteoPublisherID: String,
    @SerializedName("APS.testMode") val APStestMode:Boolean,
    @SerializedName("APS.appKey") val APSappKey: String,
    @SerializedName("APS.interstitialUUID") val APSinterstitialUUID: String,
    @SerializedName("APS.rectangleUUID") val APSrectangleUUID: String,
    @SerializedName("APS.bannerUUID") val APSbannerUUID: String,
    @SerializedName("ADUnitsID") val adUnitsID: Map<String, String>,
    @SerializedName("interstitialLoadTimeout") val interstitialLoadTimeout: Long,
    @SerializedName("interstitialGracePeriod") val interstitialGracePeriod: Long,
    @SerializedName("interstitialEnable") val interstitialEnable: Boolean,

)
