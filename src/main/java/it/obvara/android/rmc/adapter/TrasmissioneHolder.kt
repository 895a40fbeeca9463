/*
 * Binds one episode row for a Trasmissione, falling back on programme-level title, image and share
 * data, with PodcastAudioStreaming and Replica handled as special cases. The showHistogram flag
 * switches the row between a highlighted style and a plain one. The highlighted style has white
 * text, an elevated card, a dark play background and a running histogram animation. Favourite
 * state is read and written only through the checkFavorite and addToFavourite callbacks. The play
 * button copies the resolved title and image onto the trasmissione before calling app.play and
 * then onSelected.
 */
package it.obvara.android.rmc.adapter

import android.graphics.drawable.AnimatedVectorDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import it.obvara.android.rmc.R
import it.obvara.android.rmc.view.setElevated
import it.obvara.android.rmc.view.setVisibleOrGone
import it.obvara.android.rmc.view.setVisibleOrInvisible
import it.mediaset.radiomodule.api.PodcastAudioStreaming
import it.mediaset.radiomodule.api.Replica
import it.mediaset.radiomodule.api.Share
import it.mediaset.radiomodule.api.Trasmissione
import it.mediaset.radiomodule.application.RadioApplication
import it.mediaset.radiomodule.utils.share.shareStuff
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_replica.view.*

class TrasmissioneHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bind(app: RadioApplication,
             adapter: RecyclerView.Adapter<TrasmissioneHolder>,
             checkFavorite: (trasmissione: Trasmissione) -> Boolean,
             addToFavourite: (trasmissione: Trasmissione, isAdded: Boolean) -> Unit,
             titoloProgramma: String?,
             immagineProgramma: String?,
             defaultShare: Share?,
             slugId: String?,
             trasmissione: Trasmissione,
             showHistogram: Boolean,
             showHeader: Boolean,
             header: String?,
             onSelected: () -> Unit) {

        // The episode's own image is preferred, and immagineProgramma is used only when that image
        // is null.
        val immagineTrasmissione = trasmissione.immagineTrasmissione ?: immagineProgramma

        Glide.with(itemView.context)
                .load(if (immagineTrasmissione.isNullOrEmpty()) null else immagineTrasmissione)
                .placeholder(R.drawable.drawable_placeholder_big)
                .into(containerView.imageReplicaArtwork)

        // A podcast's title is its titolo, then titoloTrasmissione, then titoloProgramma; other
        // types skip titolo. For example, a podcast with a null titolo and titoloTrasmissione "Ep
        // 3" shows "Ep 3".
        val titolo =
                if (trasmissione is PodcastAudioStreaming) trasmissione.titolo ?: trasmissione.titoloTrasmissione ?: titoloProgramma
                else trasmissione.titoloTrasmissione ?: titoloProgramma

        containerView.textReplicaTitle.text = titolo

        // Podcasts show their data field on the second line, and other types show the description.
        if (trasmissione is PodcastAudioStreaming) {
            containerView.textReplicaDate.text = trasmissione.data
        } else {
            containerView.textReplicaDate.text = trasmissione.descrizioneTramissione
        }

        containerView.textReplicaTitle.setTextColor(itemView.context.resources.getColor(if (showHistogram) R.color.white else R.color.black))
        containerView.textReplicaDate.setTextColor(itemView.context.resources.getColor(if (showHistogram) R.color.white else R.color.warm_grey))

        val favorite = checkFavorite(trasmissione)
        val favouriteIcon = if (showHistogram) R.drawable.favourite_big else R.drawable.favourite_big_black
        val shareIcon = if (showHistogram) R.drawable.share_big_icon else R.drawable.share_big_black

        // A favourite shows the selected icon in both styles, replacing the style-specific one.
        containerView.imageFavourite.setImageResource(if (favorite) R.drawable.favourite_selected_big_icon else favouriteIcon)
        containerView.buttonShare.setImageResource(shareIcon)

        // Detaching the listener first stops the isChecked assignment from calling addToFavourite
        // for a recycled row.
        containerView.toggleFavourite.setOnCheckedChangeListener(null)
        containerView.toggleFavourite.isChecked = favorite
        containerView.toggleFavourite.setOnCheckedChangeListener { _, isChecked ->
            addToFavourite(trasmissione, isChecked)
            adapter.notifyItemChanged(adapterPosition)
        }

        containerView.textCategory.text = header
        setVisibleOrGone(containerView.textCategory, showHeader)
        containerView.buttonPlay.setOnClickListener {
            // The bound trasmissione is changed in place, so the player receives the same title
            // and image shown in the row, and podcasts also receive the programme name.
            if (trasmissione is PodcastAudioStreaming) {
                trasmissione.podcastName = titoloProgramma
            }
            trasmissione.titoloTrasmissione = titolo
            trasmissione.immagineTrasmissione = immagineTrasmissione
            app.play(trasmissione)
            onSelected()
        }
        containerView.buttonShare.setOnClickListener {
            // A Replica shares its own Share, or defaultShare when that is null; any other type is
            // shared as the object itself.
            if (trasmissione is Replica) {
                app.shareStuff(trasmissione.shareTrasmissione ?: defaultShare)
            } else {
                app.shareStuff(trasmissione)
            }
        }

        setElevated(containerView.card, showHistogram)
        containerView.buttonPlay.setBackgroundResource(if (showHistogram) R.color.dark_indigo else R.color.white)

        setVisibleOrInvisible(containerView.imageHistogram, showHistogram)
        val ani = containerView.imageHistogram.drawable as AnimatedVectorDrawable
        if (showHistogram && !ani.isRunning) ani.start()

    }
}
