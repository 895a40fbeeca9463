/*
 * Gson model wrapping a single gallery with optional analytics read from "AnalyticsContext".
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

data class GalleryResponse(val gallery: Gallery,
                                @SerializedName("AnalyticsContext")
                                val analyticsContext: AnalyticsContext?
)
