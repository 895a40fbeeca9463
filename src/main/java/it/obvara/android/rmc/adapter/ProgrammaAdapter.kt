/*
 * Supplies a RecyclerView with one ProgrammaHolder row per Programma through the Original*
 * overrides of BannerAdapterWrapper, which also receives the 300x250 banner layout and the
 * showBanner flag. Setting programmi or currentProgramma redraws every row, and so does each
 * emission of the app's favourites observable. Each bind marks as current the row whose
 * id_programma matches currentProgramma.
 */
package it.obvara.android.rmc.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import io.reactivex.disposables.Disposable
import it.obvara.android.rmc.R
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.application.RadioApplication

open class ProgrammaAdapter(val app: RadioApplication,
                            p: List<Programma>? = null,
                            val showBoxOrari: Boolean,
                            val showBanner: Boolean)
    : BannerAdapterWrapper<ProgrammaHolder>(app, R.layout.item_banner_container_300x250, enable = showBanner) {

    var programmi: List<Programma>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var currentProgramma: Programma? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The screen showing the adapter disposes it with its view.
     */
    val favouritesSubscription: Disposable

    init {
        // Assigning through the property runs its setter, so the initial list also triggers
        // notifyDataSetChanged.
        programmi = p
        // Redraw the favourite toggles whenever the favourites change
        favouritesSubscription = app.observableFavourites.subscribe {
            notifyDataSetChanged()
        }
    }

    override fun getOriginalItemId(position: Int): Long = programmi?.get(position)?.hashCode()?.toLong()!!

    override fun getOriginalItemCount(): Int = programmi?.size ?: 0

    override fun onOriginalCreateViewHolder(parent: ViewGroup, viewType: Int): ProgrammaHolder = ProgrammaHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_programma, parent, false))

    override fun onOriginalBindViewHolder(holder: ProgrammaHolder, position: Int) =
            programmi!![position].let {
                // TextUtils.equals counts two nulls as equal, so with no current programme any row
                // whose id_programma is null is marked current.
                holder.bind(this, app, it, showBoxOrari, TextUtils.equals(currentProgramma?.id_programma, it.id_programma))
            }

    override fun getOriginalItemViewType(position: Int): Int = R.layout.item_programma
}
