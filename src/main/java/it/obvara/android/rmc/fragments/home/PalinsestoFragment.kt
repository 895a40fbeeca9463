/*
 * Shows the weekly schedule as a list for one selected day, with a day selector above it. The
 * app's schedule stream delivers the data once per resume into update. update assigns palinsesto
 * and fills the selector. Assigning palinsesto, or changing currentDay, refreshes the list adapter
 * and schedules a scroll to the programme airing now. A second stream keeps the adapter's current
 * programme up to date.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.ProgrammaAdapter
import it.obvara.android.rmc.fragments.BaseBackFragment
import it.obvara.android.rmc.view.RoundedSelector
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.radiomodule.api.PalinsenstoListResponse
import it.mediaset.radiomodule.api.PalinsestoDelGiorno
import it.mediaset.radiomodule.api.dayOfWeekFromMonday
import it.mediaset.radiomodule.api.getPalinsestoByDay

import org.joda.time.DateTime

class PalinsestoFragment : BaseBackFragment() {
    // --------------------------------------------------------------------------------------------
    // region Parameters
    // --------------------------------------------------------------------------------------------

    var palinsesto: List<PalinsestoDelGiorno>? = null
        set(palinsesto) { field = palinsesto
            // Every assignment reloads the day at currentDay + 1, so selector index 0 (the first
            // label, "L") asks for day 1.
            programmaAdapter?.programmi = palinsesto?.getPalinsestoByDay(currentDay + 1)?.programmi
            // indexOfFirst returns -1 when nothing on that day is airing now; max turns that, and
            // a missing day, into 0.
            val programmaToSelect = Math.max(palinsesto?.getPalinsestoByDay(currentDay + 1)?.programmi?.indexOfFirst { it.isNow() } ?: 0, 0)
            // Banner rows sit between programme rows, so the adapter position adds the banners
            // counted up to the target. For example, programme index 3 with one banner before it
            // scrolls to position 4.
            val offset = (programmaAdapter?.countBannerBeforeOriginal(programmaToSelect + 1) ?: 0) + programmaToSelect
            // The view is looked up when the delayed action runs, so nothing happens if the view
            // is gone by then.
            handler.postDelayed({ view?.findViewById<RecyclerView>(R.id.recycler)?.smoothScrollToPosition(offset) }, 800L)
        }

    /**
     * Index of the selected day, 0 to 6, matching the seven selector labels.
     */
    var currentDay: Int = DateTime().dayOfWeekFromMonday()
        set(day) { if (field != day) { field = day; palinsesto = palinsesto } }

    var programmaAdapter: ProgrammaAdapter? = null
    var selectorAdapter: RoundedSelector.RoundedItemsAdapter? = null

    // endregion

    // --------------------------------------------------------------------------------------------
    // region Lifecycle
    // --------------------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_section_with_selector, container, false);

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.findViewById<TextView>(R.id.textTitle)?.text = "PALINSESTO"
        // The adapter's favourites subscription is added to onCreateSubscriptions, which the base
        // fragment holds.
        programmaAdapter = ProgrammaAdapter(app, showBoxOrari = true, showBanner = true)
            .also { onCreateSubscriptions.add(it.favouritesSubscription) }
        view?.findViewById<RecyclerView>(R.id.recycler)
             ?.apply { layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false) }
             ?.apply { adapter = programmaAdapter }
        // Tapping a day jumps to the top at once; the setter then smooth-scrolls to that day's
        // airing programme 800 ms later, or stays at 0 if none is airing.
        selectorAdapter = RoundedSelector.RoundedItemsAdapter(true, R.drawable.background_rounded_indigo, { currentDay = it; this@PalinsestoFragment.view?.findViewById<RecyclerView>(R.id.recycler)?.scrollToPosition(0) }, {})
        view.findViewById<RoundedSelector>(R.id.selector)?.setVisibleOrGone(true)
        view.findViewById<RoundedSelector>(R.id.selector)?.adapter = selectorAdapter
    }

    override fun onResume() {
        super.onResume()
        // take(1) means only one schedule is applied per resume; later emissions are ignored until
        // the next resume.
        onStartSubscriptions.add(app.observablePalinsesti
             .take(1)
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe { response: PalinsenstoListResponse ->
                 trackView(response.analyticsContext)
                 // The page URL is passed to the adapter, which receives the banner rows.
                 programmaAdapter?.pageUrl = response.analyticsContext?.pageUrl
                 response.palinsesto?.let { update(it) }
             }
        )
        // Unlike the schedule stream, this subscription keeps updating the highlighted programme
        // for as long as it is held.
        onStartSubscriptions.add(app.observableCurrentProgramma.observeOn(AndroidSchedulers.mainThread()).subscribe { programmaAdapter?.currentProgramma = it })
    }

    // endregion

    // --------------------------------------------------------------------------------------------
    // region Update
    // --------------------------------------------------------------------------------------------

    fun update(palinsesto: List<PalinsestoDelGiorno>) {
        // Runs the palinsesto setter, which refreshes the list and schedules the scroll.
        this.palinsesto = palinsesto
        selectorAdapter?.values = listOf("L", "M", "ME", "G", "V", "S", "D")
        // Selects the current day in the selector, matching the list just loaded.
        selectorAdapter?.selectedItem = currentDay
    }

    // endregion

    companion object {
        fun new() = PalinsestoFragment()
    }
}
