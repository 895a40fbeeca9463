/*
 * Gson model of one gallery-list page: its paging counters, the galleries and optional analytics
 * read from "AnalyticsContext".
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

data class GalleryListResponse(
        val nextpage : Int,
        val total: Int,
        val prevpage: Int,
        val x_pag: Int,
        val total_page: Int,
        val gallery: List<Gallery>,
        @SerializedName("AnalyticsContext")
        val analyticsContext: AnalyticsContext?
)
