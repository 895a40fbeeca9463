/*
 * Fills one programme row with Glide artwork, name, first host, start and end times, and an
 * optional time box. A favourite toggle is wired to the app's favourites, and a button opens the
 * detail section through NavigationManager. An animated histogram is shown only for the current
 * programme.
 */
package it.obvara.android.rmc.adapter

import android.graphics.drawable.AnimatedVectorDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import it.obvara.android.rmc.R
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.setVisibleOrGone
import it.obvara.android.rmc.view.setVisibleOrInvisible
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.application.RadioApplication
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_programma.view.*

class ProgrammaHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bind(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, app: RadioApplication, programma: Programma, showBoxOrari: Boolean, isCurrent: Boolean) {

        Glide.with(itemView.context)
                .load(programma.image?.get(app).let { if (it.isNullOrEmpty()) null else it })
                .placeholder(R.drawable.components_placeholder)
                .into(containerView.imageProgrammaArtwork)

        // CR and LF characters are removed, so "Mattina\nShow" becomes "MattinaShow".
        containerView.textNomeProgramma.text = programma.nome_programma?.replace("(\\r|\\n)".toRegex(), "")

        var conduttori = ""

        // Only the first host is used. With no hosts or a blank name the label stays empty;
        // otherwise it reads "Con <name>".
        if (!programma.conduttori?.getOrNull(0)?.nome_conduttore.isNullOrBlank()) {
            programma.conduttori?.getOrNull(0)?.nome_conduttore?.let { c -> conduttori = c }
            conduttori = "Con ${conduttori}"
        }

        containerView.textConduttoriProgramma.text = conduttori
        containerView.textProgrammaFine.text = (programma.endTime.toString("kk:mm"))
        containerView.textProgrammaInizio.text = (programma.beginTime.toString("HH:mm"))

        setVisibleOrGone(containerView.boxOrari, showBoxOrari)

        // The listener is detached before isChecked is set, so restoring a recycled row's state
        // does not run the previous programme's addOrRemove.
        containerView.toggleFavourite.setOnCheckedChangeListener(null)
        containerView.toggleFavourite.isChecked = app.favourites.containsProgramma(programma)
        containerView.toggleFavourite.setOnCheckedChangeListener { _, isChecked ->
            app.favourites.addOrRemove(containerView, programma, isChecked)
            adapter.notifyItemChanged(adapterPosition)
        }

        containerView.imageProgrammaArtwork.setBackgroundResource(R.color.white_img_background)

        containerView.buttonOpen.setOnClickListener { programma.id_programma?.let { id -> NavigationManager.that.goSectionPalinsenstoDettaglio(app, id) } }
        setVisibleOrInvisible(containerView.imageHistogram, isCurrent)
        // The histogram drawable is cast to AnimatedVectorDrawable and started only when the row
        // is current and the animation is not already running.
        val ani = containerView.imageHistogram.drawable as AnimatedVectorDrawable
        if (isCurrent && !ani.isRunning) ani.start()
    }
}
