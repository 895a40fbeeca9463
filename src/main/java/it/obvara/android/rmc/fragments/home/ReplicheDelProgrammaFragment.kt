/*
 * Shows the reruns of one program as a list. The fragment is created with a program id, fetches
 * that program's reruns from the API on an IO thread, and builds an adapter on the main thread
 * that renders them, toggles favourites and tracks analytics. The current-media and favourites
 * streams are subscribed in onViewCreated, but they only affect the list once load has set the
 * adapter. All subscriptions go into onCreateSubscriptions.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.TrasmissioniAdapter
import it.obvara.android.rmc.fragments.BaseBackFragment
import it.mediaset.radiomodule.api.ProgrammaReplica
import it.mediaset.radiomodule.api.Replica

import kotlinx.android.synthetic.main.fragment_list_with_title_and_back.*

class ReplicheDelProgrammaFragment : BaseBackFragment() {

    companion object {
        private const val ARG_PROGRAMMA_ID = "arg_programma_id"

        /**
         * Puts the id in the arguments bundle so Android restores it when the fragment is
         * recreated.
         */
        fun new(programmaId: String): ReplicheDelProgrammaFragment {

            val f = ReplicheDelProgrammaFragment()
            Bundle().apply {
                putString(ARG_PROGRAMMA_ID, programmaId)
                f.arguments = this
            }
            return f
        }
    }

    var replicheAdapter: TrasmissioniAdapter? = null

    // Read once, on first access. It is null if the fragment was not built through new, and then
    // the !! in load throws.
    val argProgrammaId by lazy { arguments?.getString(ARG_PROGRAMMA_ID) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_with_title_and_back, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)

        // Until update runs, replicheAdapter is null, so these events are ignored.
        onCreateSubscriptions.add(
                app.observableCurrentMediaMetadata.observeOn(AndroidSchedulers.mainThread()).subscribe {
                    replicheAdapter?.currentMediaId = it.description.mediaId
                }
        )
        onCreateSubscriptions.add(
                app.observableFavourites.observeOn(AndroidSchedulers.mainThread()).subscribe { replicheAdapter?.notifyDataSetChanged() }
        )

        load()
    }

    fun load() {
        loadingProgressScreen.showLoading()
        onCreateSubscriptions.add(
                app.apiController.api.replica("ws_apps_rmc", argProgrammaId!!).observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            trackView(it.analyticsContext)

                            // Uses the first element of replica, falling back to repliche. If both
                            // are missing or empty, update still runs with null.
                            update(it.replica?.getOrNull(0) ?: it.repliche?.getOrNull(0))
                        }, {
                            loadingProgressScreen.showError("Non sono riuscito a caricare le repliche")
                            // Each retry calls load again, which adds a fresh subscription.
                            loadingProgressScreen.setOnRetryListener { load() }
                        })
        )
    }

    fun update(pr: ProgrammaReplica?) {
        app.manageReplica(pr)

        // Every update builds a new adapter that replaces the previous one.
        replicheAdapter = TrasmissioniAdapter(app, pr?.titolo, pr?.immagine, pr?.share, argProgrammaId, false,{
            app.favourites.containsReplica(it as Replica)
        }, { it, add ->
            val item = it as Replica
            // Copies the program's title, image and share onto the rerun before it is saved, so
            // the favourite keeps its program details.
            item.titoloTrasmissione = pr?.titolo
            item.immagineTrasmissione = pr?.immagine
            item.shareTrasmissione = pr?.share

            // Skipped when the fragment's view is gone.
            view?.let { v -> app.favourites.addOrRemove(v, item, add) }
        }, {
            trackView((it as Replica).analyticsContext)
        })
        recycler.adapter = replicheAdapter

        loadingProgressScreen.showData()

        textTitle.text = pr?.titolo
        replicheAdapter?.trasmissioni = pr?.trasmissioni
    }

}
