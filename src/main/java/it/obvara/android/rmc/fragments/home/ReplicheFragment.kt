/*
 * Shows a titled vertical list of ProgrammaReplica entries from the repliche API call, served
 * through BannerAdapterWrapper together with a 300x250 banner layout. The LoadingBackFragment base
 * receives loadFunction, which builds the request Observable, and loadedFunction, which takes the
 * ReplicheListResponse, tracks its analytics context and pushes the list into the adapter. The
 * adapter exists only from onViewCreated on, so if the response handler runs earlier, the
 * null-safe calls skip the update. ReplicaHolder binds each row, and its open button navigates to
 * the programme's own replay section by slug.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.text.Html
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
import it.obvara.android.rmc.view.setGone
import it.obvara.android.rmc.view.setVisibleOrGone
import it.obvara.android.rmc.view.LoadingBackFragment
import it.mediaset.radiomodule.api.ProgrammaReplica
import it.mediaset.radiomodule.api.ReplicheListResponse
import it.mediaset.radiomodule.application.RadioApplication

import kotlinx.android.extensions.LayoutContainer

class ReplicheFragment:LoadingBackFragment<ReplicheListResponse>(){
    companion object {
        fun new(): ReplicheFragment {
            return ReplicheFragment()
        }
    }

    /**
     * Null until onViewCreated, so every use below goes through ?. and does nothing before then.
     */
    var replicheAdapter: ReplicaAdapter?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section_with_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.findViewById<TextView>(R.id.textTitle).text = "REPLICHE"
        replicheAdapter = ReplicaAdapter(app)
        getView()!!.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        getView()!!.findViewById<RecyclerView>(R.id.recycler).adapter = replicheAdapter
    }


    override fun loadFunction(): (() -> Observable<ReplicheListResponse>) {
        // Returns a factory rather than an Observable, so each call builds a new request. The
        // request runs on the io scheduler and its result arrives on the main thread, where
        // touching the adapter is allowed.
        return {
            app.apiController.api.repliche("ws_apps_rmc").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    override fun loadedFunction():((ReplicheListResponse)-> Unit) {
        return { response ->
            this.trackView(response.analyticsContext)
            // Set before update, so it is already in place when the refresh triggered by update
            // rebinds the rows. A null analyticsContext sets it to null.
            replicheAdapter?.pageUrl = response.analyticsContext?.pageUrl
            this.update(response.repliche as List<ProgrammaReplica>)
        }
    }

    //region Update

    fun update(repliche:List<ProgrammaReplica>){
        // Goes through the adapter's setter, which refreshes the whole list.
        replicheAdapter?.programmi = repliche
    }

    //endregion

    //region Adapter Holder

    class ReplicaHolder(override val containerView: View): RecyclerView.ViewHolder(containerView),LayoutContainer {
        //Bind

        fun bind(app: RadioApplication, programma: ProgrammaReplica){
            // Null when the programme has no image.
            val url =  programma.image?.get(app)

            // Null and empty URLs both reach Glide as null, so the placeholder stays in place of a
            // failed load.
            Glide.with(itemView.context)
                    .load(if (url.isNullOrEmpty()) null else url)
                    .placeholder(R.drawable.drawable_placeholder_big)
                    .into(containerView.findViewById<ImageView>(R.id.imageProgrammaArtwork))

            containerView.findViewById<TextView>(R.id.textNomeProgramma).text = programma.titolo
            // descrizione may contain HTML. It is reduced to plain text, and a null description
            // becomes empty text.
            containerView.findViewById<TextView>(R.id.textConduttoriProgramma).text = Html.fromHtml(programma.descrizione ?: "").toString()

            // Hides the item_programma favourite toggle and headset icon in this list.
            containerView.findViewById<View>(R.id.toggleFavourite).setGone(true)
            containerView.findViewById<View>(R.id.imageHeadset).setVisibleOrGone(false)

            containerView.findViewById<CardView>(R.id.buttonOpen).setOnClickListener {
                NavigationManager.that.goSectionReplicheDelProgramma(app, programma.slug)
            }
        }
    }

    //endregion

    //region Adapter

    class ReplicaAdapter(val app:RadioApplication):BannerAdapterWrapper<ReplicaHolder>(app,R.layout.item_banner_container_300x250){

        /**
         * The setter calls notifyDataSetChanged, so replacing the list redraws every row. Null
         * counts as zero original items.
         */
        var programmi:List<ProgrammaReplica>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onOriginalCreateViewHolder(parent: ViewGroup, viewType: Int): ReplicaHolder {
            return ReplicaHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_programma, parent, false))
        }

        override fun onOriginalBindViewHolder(holder: ReplicaHolder, position: Int) {
            // The !! relies on getOriginalItemCount being 0 while programmi is null, so no
            // position is bound in that state.
            val programma = programmi!![position]
            holder.bind(app, programma)
        }

        override fun getOriginalItemCount(): Int {
            return programmi?.count() ?: 0
        }

        override fun getOriginalItemId(position: Int): Long = 0

        override fun getOriginalItemViewType(position: Int): Int {
            // There is a single view type, and the row layout id serves as its key.
            return R.layout.item_programma
        }
    }

    //endregion
}
