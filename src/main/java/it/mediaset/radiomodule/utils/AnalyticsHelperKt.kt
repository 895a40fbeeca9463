/*
 * Copies an AnalyticsContext's page and content fields one by one into the analytics kit's
 * view-model builder and returns the built model. AnalyticsHelper.trackView uses it.
 */
@file:JvmName("AnalyticsHelperKt")

package it.mediaset.radiomodule.utils

import it.mediaset.lab.sdk.analytics.AnalyticsTrackViewModel
import it.mediaset.radiomodule.api.AnalyticsContext

fun AnalyticsContext.toTrackViewModel(): AnalyticsTrackViewModel {
    val trackViewModelBuilder = AnalyticsTrackViewModel.Builder()
    trackViewModelBuilder.pageType(this.pageType)
    // The builder's title is filled from pageTitle; the others keep matching names.
    trackViewModelBuilder.title(this.pageTitle)
    trackViewModelBuilder.pageSubsection(this.pageSubSection)
    trackViewModelBuilder.contentId(this.contentId)
    trackViewModelBuilder.pageUrl(this.pageUrl)
    trackViewModelBuilder.contentType(this.contentType)
    trackViewModelBuilder.pageSection(this.pageSection)
    trackViewModelBuilder.pageSubsubsection(this.pageSubSubSection)

    return trackViewModelBuilder.build()
}
