/*
 * Carries one page's analytics descriptors; only the three section levels may be null.
 */
package it.mediaset.radiomodule.api

data class AnalyticsContext(
    val pageType: String,
    val pageTitle: String,
    val pageSection: String?,
    val pageSubSection:String?,
    val pageSubSubSection:String?,
    val contentId: String,
    val pageUrl:String,
    val contentType: String
)
