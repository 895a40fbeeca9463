/*
 * Gson model of on-air entries with optional analytics from "AnalyticsContext".
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

data class OnAirResponse(val onair: List<OnAir>,
                         @SerializedName("AnalyticsContext")
                                val analyticsContext: AnalyticsContext?
)
