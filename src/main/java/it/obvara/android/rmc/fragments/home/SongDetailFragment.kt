/*
 * Shows one song's artwork, title, artist, album and year, and lets the user share it, toggle an
 * alert for it, or jump to the radio tab. update fills the views from a Song and stores it in
 * currentSong. onViewCreated subscribes to app.alertForSongs, and each emission re-runs update
 * with that stored song so the alert icon and its click handler are rebuilt. update dereferences
 * view with !!, so it must only run while the fragment's view exists.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import io.reactivex.android.schedulers.AndroidSchedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.BaseFragment
import it.obvara.android.rmc.navigation.NavigationManager
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.utils.share.shareStuff

class SongDetailFragment : BaseFragment() {
    companion object {
        fun new(): SongDetailFragment {
            return SongDetailFragment()
        }
    }

    var currentSong: Song? = null
    override val paddingForPlayerWidget: Boolean = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_song_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreateSubscriptions.add(app.alertForSongs.asObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // currentSong is null until update has been called once, and in that case update
                // returns without touching the views.
                update(currentSong)
            }, {

            }))
    }

    fun update(song: Song?) {
        if(song == null) return
        currentSong = song
        // The alert state is read once here; the icon and the click handler below both use this
        // snapshot until update runs again.
        val isSongAlertSet = app.alertForSong(song)
        // An empty cover string is turned into null so Glide gets no model rather than an empty
        // path, leaving the placeholder in place.
        Glide.with(app)
            .load(if (song?.copertina.isNullOrEmpty()) null else song?.copertina)
            .placeholder(R.drawable.drawable_placeholder_big)
            .into(view!!.findViewById<ImageView>(R.id.imageSongArtwork))
        // Normalises the title, e.g. "  HELLO WORLD " becomes "Hello world"; a null title leaves
        // the text null.
        view!!.findViewById<TextView>(R.id.textSongName).text = song.brano?.trim()?.toLowerCase()?.capitalize()
        view!!.findViewById<TextView>(R.id.textAlbumArtist).text = song.artista
        view!!.findViewById<TextView>(R.id.textAlbumName).text = song.album
        view!!.findViewById<TextView>(R.id.textAlbumYear).text = song.anno
        view!!.findViewById<ImageView>(R.id.buttonShare).setOnClickListener {
            shareStuff(activity!!, song)
        }
        view!!.findViewById<ImageView>(R.id.buttonAlert).setImageResource(if(isSongAlertSet) R.drawable.alert_30_px_selected else R.drawable.alert_30_px)
        // Requests the opposite of the captured state: an alert that is set gets false, one that
        // is not set gets true.
        view!!.findViewById<ImageView>(R.id.buttonAlert).setOnClickListener {
            if (isSongAlertSet)
                app.alertForSong(view, song, false)
            else {
                app.alertForSong(view, song, true)
            }
        }
        view!!.findViewById<LinearLayout>(R.id.groupSongDetailInfo).setOnClickListener {
            NavigationManager.that.goSection(app, R.id.action_to_radio_tab)
        }
    }
}
