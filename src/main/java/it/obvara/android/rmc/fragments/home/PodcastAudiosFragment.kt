/*
 * Screen listing one podcast's episodes. new() stores the slug and name as arguments.
 * onViewCreated builds the adapter and the list, and the loading base class calls loadFunction and
 * hands its response to loadedFunction. The slug drives an API call on the io scheduler whose
 * result reaches the adapter on the main thread. Two subscriptions held in onCreateSubscriptions
 * keep the now-playing mark and the favourite toggles in step with the app. podcastAdapter stays
 * null until onViewCreated; loadedFunction uses a safe call on it, so a response arriving before
 * then would not reach any rows.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.TrasmissioniAdapter
import it.obvara.android.rmc.util.ARG_PODCAST_NAME
import it.obvara.android.rmc.util.ARG_PODCAST_SLUG
import it.obvara.android.rmc.view.LoadingBackFragment
import it.mediaset.radiomodule.api.PodcastAudioResponse
import it.mediaset.radiomodule.api.PodcastAudioStreaming

import kotlinx.android.synthetic.main.fragment_list_with_title_and_back.*

/**
 * The episodes of one podcast; a row's play button plays it through the app.
 */
class PodcastAudiosFragment : LoadingBackFragment<PodcastAudioResponse>() {

    companion object {
        /**
         * Arguments are kept when the fragment is re-created, so slug and name are read back from
         * them rather than held in fields.
         */
        fun new(slug: String?, name: String?) = PodcastAudiosFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PODCAST_SLUG, slug)
                putString(ARG_PODCAST_NAME, name)
            }
        }
    }

    // Read once on first use; null when new() was given null or when there are no arguments.
    val slug by lazy { arguments?.getString(ARG_PODCAST_SLUG) }
    val name by lazy { arguments?.getString(ARG_PODCAST_NAME) }

    var podcastAdapter: TrasmissioniAdapter? = null

    // Needs a slug: slug!! throws when it is null. Results are delivered on the main thread
    // because loadedFunction touches the adapter.
    override fun loadFunction(): () -> Observable<PodcastAudioResponse> = {
        app.apiController.podcastAudioList(slug!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    // Setting trasmissioni on the adapter is what fills the list; the response is first passed to
    // manageResponse and its analytics context is tracked.
    override fun loadedFunction(): (PodcastAudioResponse) -> Unit = {
        app.manageResponse(it)
        trackView(it.analyticsContext)
        podcastAdapter?.trasmissioni = it.podcast_audio
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_with_title_and_back, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        textTitle.text = name
        // The first lambda says whether a row is a favourite. The second adds or removes it,
        // passing the fragment's view so the confirmation can show. Both cast the row to
        // PodcastAudioStreaming.
        podcastAdapter = TrasmissioniAdapter(app, name, null, null, slug, false, {
            app.favourites.containsPodcast(it as PodcastAudioStreaming)
        }, { it, add ->
            app.favourites.addOrRemove(view, it as PodcastAudioStreaming, add)
        }, { })
        recycler.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = podcastAdapter

        onCreateSubscriptions.add(
                app.observableCurrentMediaMetadata.observeOn(AndroidSchedulers.mainThread()).subscribe {
                    // Marks the row whose media id matches the item now playing.
                    podcastAdapter?.currentMediaId = it.description.mediaId
                }
        )
        onCreateSubscriptions.add(
                app.observableFavourites.observeOn(AndroidSchedulers.mainThread()).subscribe { podcastAdapter?.notifyDataSetChanged() }
        )
    }
}
