/*
 * Binds a list of Trasmissione items into item_replica_programma rows, handing each holder the
 * programme's title, image, default share and slug, plus the favourite and selection callbacks.
 * Every setter calls notifyDataSetChanged, so changing any property rebinds all rows. Rows are
 * grouped under category headers that depend on each item's runtime type.
 */
package it.obvara.android.rmc.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import it.obvara.android.rmc.R
import it.mediaset.radiomodule.api.PodcastAudioStreaming
import it.mediaset.radiomodule.api.Replica
import it.mediaset.radiomodule.api.Share
import it.mediaset.radiomodule.api.Trasmissione
import it.mediaset.radiomodule.application.RadioApplication

/**
 * The base implementation of a RecyclerView [Adapter] for displaying [Trasmissione]s.
 */
open class TrasmissioniAdapter(
        val app: RadioApplication,
        titoloProgramma: String?,
        immagineProgramma: String?,
        defaultShare: Share?,
        slugId: String?,
        showHeader: Boolean,
        val checkFavorite: (Trasmissione?) -> Boolean,
        val addToFavourite: (Trasmissione?, Boolean) -> Unit,
        val programSelectedDelegate: ((Trasmissione?) -> Unit))
    : RecyclerView.Adapter<TrasmissioneHolder>() {

    var showHeader: Boolean = showHeader
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var titoloProgramma: String? = titoloProgramma
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var slugId: String? = slugId
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var immagineProgramma: String? = immagineProgramma
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var trasmissioni: List<Trasmissione>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var currentMediaId: String? = null
        set(mediaId) {
            field = mediaId
            notifyDataSetChanged()
        }

    var defaultShare: Share? = defaultShare
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = trasmissioni?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrasmissioneHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_replica_programma, parent, false)

        return TrasmissioneHolder(view)
    }

    override fun onBindViewHolder(holder: TrasmissioneHolder, position: Int) {
        val categoryCurrent = categoryName(position)
        val categoryPrevious = categoryName(position - 1)
        // A header appears only where the category differs from the previous row's. For example,
        // [Replica, Replica, Podcast] gives headers at 0 ("Repliche") and 2 ("Podcast"). A row
        // whose category is null gets no header, even at position 0.
        val showCategory = showHeader && categoryCurrent != categoryPrevious
        // Binding happens only when getItemCount is above zero, which requires trasmissioni to be
        // non-null.
        val trasmissione = trasmissioni!![position]

        // TextUtils.equals returns false when currentMediaId is null, so no row is highlighted
        // until a media id is set.
        val isCurrentMedia = TextUtils.equals(trasmissione.musicId.toString(), currentMediaId)

        // The trailing lambda is the row's selection action and forwards this row's item to
        // programSelectedDelegate.
        holder.bind(app, this, checkFavorite, addToFavourite, titoloProgramma, immagineProgramma, defaultShare, slugId, trasmissione, isCurrentMedia, showCategory, categoryCurrent) {
            programSelectedDelegate(trasmissione)
        }
    }

    /**
     * Maps a position to its header label. Negative positions give null, which lets position 0
     * compare against "no previous category". Types other than Replica and PodcastAudioStreaming
     * also give null.
     */
    fun categoryName(position: Int): String? {
        if (position < 0)
            return null
        return trasmissioni?.get(position).let {
            when (it) {
                is Replica -> "Repliche"
                is PodcastAudioStreaming -> "Podcast"
                else -> null
            }
        }
    }
}
