/*
 * Shows the detail page of one programme, identified by an id passed in the fragment arguments.
 * The base class calls loadFunction to get the fetch, then hands the response to loadedFunction.
 * loadedFunction tracks the view, passes the page URL to the banner, and renders the first
 * programme through update. The banner's ad unit is set earlier, in onViewCreated, so it is
 * already in place when the data arrives.
 */
package it.obvara.android.rmc.fragments.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.AdScrollView
import it.obvara.android.rmc.view.AdViewContainer
import it.obvara.android.rmc.view.LoadingBackFragment
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.radiomodule.api.DettaglioProgramma
import it.mediaset.radiomodule.api.DettaglioProgrammaResponse
import it.mediaset.radiomodule.firebase.AdUnitKey

class PalinsestoDettaglioFragment : LoadingBackFragment<DettaglioProgrammaResponse>() {

    // --------------------------------------------------------------------------------------------
    // region Parameters
    // --------------------------------------------------------------------------------------------

    private val programmaID by lazy { arguments?.getString(ARG_PROGRAMMA_ID) }

    // endregion

    // region LoadingBackFragment
    // --------------------------------------------------------------------------------------------

    override fun loadFunction(): (() -> Observable<DettaglioProgrammaResponse>)? = when {
        // With no id there is nothing to fetch, so null is returned instead of a loader.
        programmaID != null -> {
            {
                // The request runs on the io scheduler and delivers its result on the main thread,
                // so loadedFunction may touch views.
                app.apiController.api.dettaglioProgramma("ws_apps_rmc", programmaID!!)
                        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            }
        }
        else -> null
    }

    /**
     * Only the first programme of the response is shown; an empty list gives update a null, which
     * clears the texts and hides the buttons.
     */
    override fun loadedFunction(): ((DettaglioProgrammaResponse) -> Unit)? = { response: DettaglioProgrammaResponse ->
        trackView(response.analyticsContext)
        view?.findViewById<AdViewContainer>(R.id.bannerAdViewContainer)?.pageUrl = response.analyticsContext?.pageUrl
        update(response.programma.firstOrNull())
        Unit
    }

    override val paddingForPlayerWidget: Boolean? = false


    // endregion

    // --------------------------------------------------------------------------------------------
    // region Lifecycle
    // --------------------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_palinsesto_dettaglio, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.findViewById<AdViewContainer>(R.id.bannerAdViewContainer)?.adUnitId = AdUnitKey.other
    }

    // endregion

    // --------------------------------------------------------------------------------------------
    // region Update
    // --------------------------------------------------------------------------------------------

    fun update(programma: DettaglioProgramma?) {
        // An empty image string becomes null through takeIf, so Glide shows the placeholder rather
        // than trying to load an empty path.
        activity?.let { Glide.with(it).load(programma?.image?.get(activity as Context)?.takeIf { !it.isEmpty() }).placeholder(R.drawable.drawable_placeholder_big).into(view?.findViewById<ImageView>(R.id.imageProgrammaArtwork)!!) }
        view?.findViewById<TextView>(R.id.textProgrammaTitle)?.text = programma?.nome_programma
        view?.findViewById<TextView>(R.id.textProgrammaDescription)?.text = programma?.descrizione

        // A null programme or a null flag counts as false here, so the podcast button is hidden.
        val hasPodcastButton = programma?.hasPodcast == true
        view?.findViewById<View>(R.id.buttonPodcast)?.setVisibleOrGone(hasPodcastButton)
        // The listener captures this programme, so the podcast page it opens uses the id and name
        // shown now.
        view?.findViewById<Button>(R.id.buttonPodcast)?.setOnClickListener { NavigationManager.that.goSectionPodcastAudio(app, programma?.id, programma?.nome_programma) }

        val hasRepliche = programma?.hasReplica == true
        view?.findViewById<View>(R.id.buttonRepliche)?.setVisibleOrGone(hasRepliche)
        view?.findViewById<Button>(R.id.buttonRepliche)?.setOnClickListener { NavigationManager.that.goSectionReplicheDelProgramma(app, programma?.id) }

        // The group that holds both buttons is hidden when neither button is visible.
        view?.findViewById<View>(R.id.groupButtons)?.setVisibleOrGone(hasPodcastButton || hasRepliche)
        // Gives the scroll view the banner container to work with, once the content has been laid
        // out.
        view?.findViewById<AdScrollView>(R.id.bannerScrollView)?.setTargetView(view?.findViewById(R.id.bannerAdViewContainer))
    }

    // endregion

    companion object {
        private const val ARG_PROGRAMMA_ID = "arg_programma_id"

        /**
         * Stores the id in the arguments, where programmaID reads it lazily, rather than in a
         * field.
         */
        fun new(id: String): PalinsestoDettaglioFragment = PalinsestoDettaglioFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PROGRAMMA_ID, id)
            }
        }
    }
}
