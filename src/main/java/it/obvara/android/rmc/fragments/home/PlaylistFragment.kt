/*
 * Shows a screen titled "PLAYLIST" with a vertical list of playlists. The base class drives
 * loading: loadFunction supplies the request and loadedFunction receives the response. The
 * response goes to the app and to view tracking, and its items go into the adapter. The adapter
 * exists only after onViewCreated, so a response that arrives earlier reaches no list through the
 * null-safe calls. Each row loads its artwork with Glide and opens that playlist's items when
 * tapped.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.BannerAdapterWrapper
import it.obvara.android.rmc.view.LoadingBackFragment
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.escapeChars
import it.mediaset.radiomodule.api.PlaylistItem
import it.mediaset.radiomodule.api.PlaylistsResponse
import it.mediaset.radiomodule.application.RadioApplication
import kotlinx.android.extensions.LayoutContainer

class PlaylistFragment : LoadingBackFragment<PlaylistsResponse>() {

    /**
     * The request runs on the IO scheduler and its result comes back on the main thread, so
     * loadedFunction can change views directly.
     */
    override fun loadFunction(): () -> Observable<PlaylistsResponse> = {
        app.apiController.api.playlistList("ws_apps_rmc")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun loadedFunction(): (PlaylistsResponse) -> Unit = {
        app.manageResponse(it)
        trackView(it.analyticsContext)
        playlistAdapter?.pageUrl = it.analyticsContext?.pageUrl
        it.classifiche?.let {
            update(it)
        }
    }

    var playlistAdapter: PlaylistAdapter? = null

    companion object {
        fun new(): PlaylistFragment {
            return PlaylistFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section_with_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<TextView>(R.id.textTitle).text = "PLAYLIST"
        // A new adapter is created each time the view is created.
        playlistAdapter = PlaylistAdapter(app)
        // activity!! throws if the fragment is not attached when the view is created.
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recycler).adapter = playlistAdapter
    }

    fun update(playlists: List<PlaylistItem>) {
        playlistAdapter?.playlists = playlists
    }

    class PlaylistHolder : RecyclerView.ViewHolder, LayoutContainer {

        override val containerView: View

        constructor (containerView: View) : super(containerView) {
            this.containerView = containerView
        }

        fun bind(app: RadioApplication, playlist: PlaylistItem) {
            // Prefer the resolution-specific image, falling back to the cover
            val url = playlist.image?.get(app) ?: playlist.cover
            // An empty URL is passed as null, so it is treated the same as a missing one and the
            // placeholder stays.
            Glide.with(itemView.context).load(if (url.isNullOrEmpty()) null else url).placeholder(R.drawable.components_placeholder).into(containerView.findViewById<ImageView>(R.id.imagePlaylistArtwork))
            containerView.findViewById<TextView>(R.id.textNomePlaylist).text = playlist.titolo?.escapeChars()

            // The listener is replaced on every bind, so a recycled holder always opens the
            // playlist it currently shows.
            itemView.setOnClickListener { NavigationManager.that.goSectionPlaylistItems(app, playlist) }
        }
    }

    class PlaylistAdapter(val app: RadioApplication) : BannerAdapterWrapper<PlaylistHolder>(app, R.layout.item_banner_container_300x250) {

        /**
         * Any assignment redraws the whole list, and assigning null empties it because the count
         * becomes 0.
         */
        var playlists: List<PlaylistItem>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        public override fun onOriginalCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
            return PlaylistHolder(view)
        }

        override fun onOriginalBindViewHolder(holder: PlaylistHolder, position: Int) {
            // The !! holds because getOriginalItemCount reports 0 while playlists is null, so no
            // row is bound then.
            holder.bind(app, playlists!![position])
        }

        override fun getOriginalItemCount(): Int {
            return playlists?.size ?: 0
        }

        override fun getOriginalItemId(position: Int): Long {
            return 0
        }

        override fun getOriginalItemViewType(position: Int): Int {
            // Every playlist row uses the same layout id as its view type.
            return R.layout.item_playlist
        }
    }

}
