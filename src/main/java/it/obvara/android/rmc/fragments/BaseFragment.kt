/*
 * Base fragment that ties two RxJava disposal groups to the lifecycle, pads its view for a player
 * widget and holds analytics view tracking until the fragment is visible. Subclasses add to
 * onCreateSubscriptions between onViewCreated and onDestroyView, and to onStartSubscriptions
 * between onStart and onStop; each group is swapped for a fresh one when its period begins. A
 * context passed to trackView while hidden is stored and sent on the next onResume.
 */
package it.obvara.android.rmc.fragments

import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.fragment.app.Fragment

import io.reactivex.disposables.CompositeDisposable

import it.obvara.android.rmc.R
import it.obvara.android.rmc.application.RMCRadioApplication
import it.mediaset.radiomodule.api.AnalyticsContext
import it.mediaset.radiomodule.utils.AnalyticsHelper

open class BaseFragment : Fragment() {
    private var _lastAnalyticsContext: AnalyticsContext? = null
    open val paddingForPlayerWidget: Boolean? = true
    val handler: Handler = Handler()

    val app: RMCRadioApplication by lazy {
        activity?.application as RMCRadioApplication
    }

    /**
     * Assigning disposes the old group first, so replacing a group never leaves its subscriptions
     * running; a fresh group is needed because a disposed CompositeDisposable disposes anything
     * added to it at once.
     */
    var onCreateSubscriptions: CompositeDisposable = CompositeDisposable()
        set(value) {
            field.dispose()
            field = value
        }

    var onStartSubscriptions: CompositeDisposable = CompositeDisposable()
        set(value) {
            field.dispose()
            field = value
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreateSubscriptions = CompositeDisposable()

        val paddingHeight = resources.getDimensionPixelSize(R.dimen.height_player_widget_no_header)
        // Only a true flag gets the bottom padding, while false or null give none, and the other
        // three sides are always reset to zero.
        view.setPadding(0, 0, 0, if (paddingForPlayerWidget == true) paddingHeight else 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onCreateSubscriptions.dispose()
    }

    override fun onStart() {
        super.onStart()
        onStartSubscriptions = CompositeDisposable()
    }

    override fun onResume() {
        super.onResume()
        this.trackView(_lastAnalyticsContext, false)
    }

    override fun onStop() {
        super.onStop()
        onStartSubscriptions.dispose()
    }

    fun trackView(analyticsContext: AnalyticsContext? = _lastAnalyticsContext, force: Boolean = false) {
        // Force skips the visibility check; a null context sends nothing and, when visible, leaves
        // the stored context as it was.
        if ((isVisible && userVisibleHint) || force) {
            analyticsContext?.let {
                AnalyticsHelper.shared.trackView(analyticsContext)
                _lastAnalyticsContext = analyticsContext
            }
        } else {
            _lastAnalyticsContext = analyticsContext
        }
    }
}
