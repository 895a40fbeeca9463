/*
 * Sends screen-view events to the analytics kit through the single shared instance, skipping a
 * view whose context equals the last one seen. trackView records the context, waits for the kit's
 * ready Completable, then sends the converted view model. Send errors are only logged.
 */
package it.mediaset.radiomodule.utils

import android.annotation.SuppressLint
import android.util.Log

import io.reactivex.CompletableSource

import it.mediaset.lab.analytics.kit.RTILabAnalyticsKit
import it.mediaset.radiomodule.api.AnalyticsContext

class AnalyticsHelper private constructor() {
    private var _lastAnalyticsContext: AnalyticsContext? = null
    private var isReady: Boolean = false

    companion object {
        val TAG = AnalyticsHelper::class.java.simpleName
        val shared = AnalyticsHelper()
    }

    fun start() {
        isReady = true
    }

    val lastAnalyticsContext: AnalyticsContext?
        get() = _lastAnalyticsContext

    /**
     * The subscription is not kept, so a pending send cannot be cancelled.
     */
    @SuppressLint("CheckResult")
    fun trackView(analyticsContext: AnalyticsContext?) {
        // Only the immediately previous context is compared, using AnalyticsContext equality, so a
        // sequence A, B, A sends all three views while A, A sends one.
        if(analyticsContext != null && analyticsContext != _lastAnalyticsContext) {
            // Set when the view is asked for, so asking again before the kit is ready sends it
            // once.
            _lastAnalyticsContext = analyticsContext
            RTILabAnalyticsKit.getInstance().ready()
                .andThen(
                    CompletableSource {
                    RTILabAnalyticsKit.getInstance().trackView(analyticsContext.toTrackViewModel())

                    Log.d(TAG, "Tracked $analyticsContext")
                })
                .subscribe({}, { Log.e(TAG, "trackView error: ", it) })
        } // Evito che una screen sia stata tracciata 2 volte
    }
}
