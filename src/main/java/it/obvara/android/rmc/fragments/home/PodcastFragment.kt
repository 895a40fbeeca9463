/*
 * Shows a vertical list of podcasts fetched from the API. loadFunction builds the request, and
 * loadedFunction sends its result to the adapter through update. The adapter is created in
 * onViewCreated, so results that arrive before then are dropped. PodcastAdapter hands each
 * position to PodcastHolder, which fills in artwork, title and HTML description and opens the
 * podcast's audio section when tapped.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.BannerAdapterWrapper
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.LoadingBackFragment
import it.obvara.android.rmc.view.setGone
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.radiomodule.api.Podcast
import it.mediaset.radiomodule.api.PodcastAudioListResponse
import it.mediaset.radiomodule.application.RadioApplication

import kotlinx.android.extensions.LayoutContainer

class PodcastFragment: LoadingBackFragment<PodcastAudioListResponse>() {

    var podcastAdapter: PodcastAdapter? = null

    /**
     * Each call of the returned lambda builds a new request. The request runs on the io scheduler
     * and delivers on the main thread, so loadedFunction can touch views.
     */
    override fun loadFunction(): () -> Observable<PodcastAudioListResponse> = {
        app.apiController.api.podcastList("ws_apps_rmc")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The page URL is set before update, so the adapter already holds it when the podcast setter
     * rebinds rows. If podcast_audio is null, the current list is left as it is.
     */
    override fun loadedFunction(): (PodcastAudioListResponse) -> Unit = {
        trackView(it.analyticsContext)
        podcastAdapter?.pageUrl = it.analyticsContext?.pageUrl
        it.podcast_audio?.let {
            update(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section_with_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.textTitle).text = "PODCAST"

        // podcastAdapter stays null until the view exists. Until then, the safe calls in
        // loadedFunction and update do nothing.
        podcastAdapter = PodcastAdapter(app)
        // activity!! throws if the fragment is not attached to an activity.
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = podcastAdapter
    }

    fun update(podcasts: List<Podcast>) {
        // Assigning to the adapter property runs its setter, which refreshes every row. An empty
        // list gives zero podcast rows.
        podcastAdapter?.podcast = podcasts
    }

    companion object {
        fun new(): PodcastFragment {
            return PodcastFragment()
        }
    }

    class PodcastHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(app: RadioApplication, podcast: Podcast) {
            // A null or empty image string becomes null, so Glide gets no model and shows the
            // placeholder instead of loading an empty path.
            Glide.with(itemView.context).load(podcast.image?.get(app).let { if (it.isNullOrEmpty()) null else it }).placeholder(R.drawable.drawable_placeholder_big).into(containerView.findViewById<ImageView>(R.id.imageProgrammaArtwork))
            containerView.findViewById<TextView>(R.id.textNomeProgramma).text = podcast.titolo
            containerView.findViewById<View>(R.id.textConduttoriProgramma).setVisibleOrGone(true)
            // With ellipsize set to null and up to 15 lines allowed, long descriptions are not cut
            // off with an ellipsis.
            containerView.findViewById<TextView>(R.id.textConduttoriProgramma).maxLines = 15
            containerView.findViewById<TextView>(R.id.textConduttoriProgramma).ellipsize = null
            containerView.findViewById<TextView>(R.id.textConduttoriProgramma).text = Html.fromHtml(podcast.descrizione)
            containerView.findViewById<TextView>(R.id.textConduttoriProgramma).apply {
                // once laid out, shrink the text of long descriptions
                post {
                    // lineCount is only valid after layout, which is why this check is posted. For
                    // example, a description that wraps to 6 lines drops to 13sp, while one of 4
                    // lines keeps its size.
                    if (lineCount > 4) {
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f)
                    }
                }
            }

            containerView.findViewById<View>(R.id.toggleFavourite).setGone(true)
            containerView.findViewById<View>(R.id.imageHeadset).setVisibleOrGone(true)

            // The listener captures this podcast, and rebinding the holder replaces it with the
            // new one.
            containerView.findViewById<CardView>(R.id.buttonOpen).setOnClickListener {
                NavigationManager.that.goSectionPodcastAudio(app, podcast.slug, podcast.titolo)
            }
        }

    }

    /**
     * Holds the podcast list and supplies the original-item hooks that BannerAdapterWrapper calls.
     */
    class PodcastAdapter(val app: RadioApplication): BannerAdapterWrapper<PodcastFragment.PodcastHolder>(app, R.layout.item_banner_container_300x250) {

        /**
         * Every assignment calls notifyDataSetChanged, so the whole list is rebound.
         */
        var podcast: List<Podcast>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getOriginalItemCount() = podcast?.size ?: 0

        override fun onOriginalCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastHolder {
            return PodcastHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_programma, parent, false))
        }

        override fun onOriginalBindViewHolder(holder: PodcastHolder, position: Int) {
            // The !! relies on getOriginalItemCount returning 0 while podcast is null.
            holder.bind(app, podcast?.get(position)!!)
        }

        /**
         * Every podcast row reports the same id, 0.
         */
        override fun getOriginalItemId(position: Int) = 0L

        /**
         * Podcast rows have a single view type, and the layout id serves as that type.
         */
        override fun getOriginalItemViewType(position: Int) = R.layout.item_programma

    }
}
