/*
 * Gson model of a news list with optional section names and analytics context.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

data class NewsListResponse (
        val news: List<News>?,
        val sections: List<String>?,
        @SerializedName("AnalyticsContext")
        val analyticsContext: AnalyticsContext?
)
