/*
 * Shows the songs of one playlist chart in a list and marks the song that is playing. new() stores
 * a PlaylistItem in the arguments, and loadFunction uses its id_classifica to request the chart.
 * loadedFunction passes the chart to update(), which gives it to the adapter. A subscription
 * started in onViewCreated sends the current media id to the adapter, and either setter redraws
 * the whole list. The holder binds artwork, text and the play, share and buy buttons, and animates
 * a histogram on the playing row.
 */
package it.obvara.android.rmc.fragments.home

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.view.LoadingBackFragment
import it.obvara.android.rmc.view.setElevated
import it.obvara.android.rmc.view.setVisibleOrGone
import it.obvara.android.rmc.view.setVisibleOrInvisible
import it.mediaset.radiomodule.api.Playlist
import it.mediaset.radiomodule.api.PlaylistBrano
import it.mediaset.radiomodule.api.PlaylistItem
import it.mediaset.radiomodule.api.PlaylistResponse
import it.mediaset.radiomodule.application.RadioApplication
import it.mediaset.radiomodule.utils.share.openBrowser
import it.mediaset.radiomodule.utils.share.shareStuff

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_list_with_title_and_back.*
import kotlinx.android.synthetic.main.item_playlist_item.*

class PlaylistItemsFragment : LoadingBackFragment<PlaylistResponse>() {
    companion object {
        /**
         * The item is saved as Serializable under "arg_playlist_item", the same key playlistItem
         * reads back.
         */
        fun new(item: PlaylistItem): PlaylistItemsFragment {
            val fragment = PlaylistItemsFragment()
            val bundle = Bundle()
            bundle.putSerializable("arg_playlist_item", item)
            fragment.arguments = bundle
            return fragment
        }
    }

    // The request runs on the io scheduler and delivers on the main thread, so loadedFunction can
    // update views.
    override fun loadFunction(): () -> Observable<PlaylistResponse> = {
        app.apiController.api.playlist("ws_apps_rmc", playlistItem.id_classifica.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }

    // If the response has no classifica, the list is left as it was.
    override fun loadedFunction(): (PlaylistResponse) -> Unit = { response: PlaylistResponse ->
        app.manageResponse(response)
        trackView(response.analyticsContext)
        response.classifica?.let {  update(it) }
    }

    // This is read on first access; if the arguments or key are absent, casting null to the
    // non-null PlaylistItem throws.
    val playlistItem: PlaylistItem by lazy { arguments?.getSerializable("arg_playlist_item") as PlaylistItem }
    // This stays null until onViewCreated, so an update() before then has no effect.
    var audioAdapter: PlaylistSongAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_with_title_and_back, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textTitle.text = playlistItem.titolo
        audioAdapter = PlaylistSongAdapter(app)
        recycler.layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        recycler.adapter = audioAdapter

        // Each metadata emission resets currentMediaId, which moves the highlight to the row of
        // the new song.
        onCreateSubscriptions.add(app.observableCurrentMediaMetadata
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { audioAdapter?.currentMediaId = it.description.mediaId })
    }

    fun update(playlist: Playlist) {
        audioAdapter?.playlist = playlist
    }

    class PlaylistSongAdapter(val app: RadioApplication) : RecyclerView.Adapter<PlaylistSongHolder>() {
        /**
         * Every assignment redraws all rows, even one that repeats the same value.
         */
        var playlist: Playlist? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        var currentMediaId: String? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int {
            // A null playlist or null brani gives zero rows, so onBindViewHolder's non-null
            // assertions are not reached in that case.
            return playlist?.brani?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistSongHolder {
            return PlaylistSongHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist_item, parent, false))
        }

        override
        fun onBindViewHolder(holder: PlaylistSongHolder, position: Int) {
            // A row is highlighted when its musicId, turned to text, equals currentMediaId; a null
            // currentMediaId matches no row.
            holder.bind(app, position, playlist!!, playlist?.brani!!.get(position),
                    TextUtils.equals(playlist?.brani!!.get(position).musicId.toString(), currentMediaId))
        }
    }

    class PlaylistSongHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(app: RadioApplication, position: Int, playlist: Playlist, playlistSong: PlaylistBrano, showHistogram: Boolean) {
            // A null or empty image string is passed as null, so Glide shows cover_placeholder.
            Glide.with(itemView.context).load(playlistSong.immagine.run { if (!isNullOrEmpty()) this else null }).placeholder(R.drawable.cover_placeholder).into(imagePlaylistSongArtwork)
            textPlaylistSongTitle.text = playlistSong.titolo
            textPlaylistSongSubtitle.text = playlistSong.artista
            buttonOpenPlaylist.setOnClickListener {
                app.play(playlistSong)
            }
            buttonPlaylistShare.setOnClickListener {
                shareStuff(app, playlistSong)
            }

            // The buy group is hidden when the store link is null or blank; the click listener is
            // set only for a non-null link.
            setVisibleOrGone(groupButtonBuy, !playlistSong.store_google_play.isNullOrBlank())
            playlistSong.store_google_play?.let { buttonBuy.setOnClickListener {
                openBrowser(app, playlistSong.store_google_play)
            }}

            setElevated(card, showHistogram)
            // Invisible rather than gone keeps the row's layout the same whether or not it is
            // highlighted.
            setVisibleOrInvisible(imageHistogram, showHistogram)
            val histogramDrawable: AnimatedVectorDrawable = imageHistogram.drawable as AnimatedVectorDrawable
            // Starting only when the animation is not running keeps a rebind from restarting it.
            if (showHistogram && !histogramDrawable.isRunning) {
                histogramDrawable.start()
            }
        }
    }
}
