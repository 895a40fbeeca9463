/*
 * Shows one radio programma on the home page: title, first host, time range and image, with
 * favourite and alert toggles, share, SMS and TV buttons, and optionally a horizontal carousel of
 * the latest songs. The fragment is built through the companion factory, and the flags and
 * programma are read back lazily from its argument bundle. onViewCreated sets visibility,
 * subscribes to the alert and favourite streams, creates the BannerAdapter and then binds the
 * programma with update. update(OnAir) feeds songs to the adapter, and update(programma) publishes
 * the bound programma to the hosting MainActivity's observableProgramInHomeSection.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity
import it.obvara.android.rmc.fragments.BaseFragment
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.setVisibleOrGone
import it.obvara.android.rmc.view.setVisibleOrInvisible
import it.mediaset.radiomodule.api.OnAir
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.application.RadioApplication
import it.mediaset.radiomodule.utils.share.shareStuff

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_home_programma.*
import kotlinx.android.synthetic.main.item_last_song.*

open class ProgrammaFragment : BaseFragment() {
    companion object {
        fun new(
                programma: Programma?,
                showLogo: Boolean = false,
                showLatestSongs: Boolean = true
        ) = ProgrammaFragment().apply {
            // These keys are the ones read back by showLogo, showLatestSongs and the programma
            // getter, so they must stay in sync.
            arguments = Bundle().apply {
                putBoolean("arg_show_logo", showLogo)
                putBoolean("arg_show_latest_songs", showLatestSongs)
                putSerializable("arg_programma", programma)
            }
        }
    }

    override val paddingForPlayerWidget: Boolean? = true

    // getBoolean returns false for a missing key, so this is null only when the fragment has no
    // argument bundle; callers treat null as false.
    open val showLogo: Boolean? by lazy {
        arguments?.getBoolean("arg_show_logo")
    }

    open val showLatestSongs: Boolean? by lazy {
        arguments?.getBoolean("arg_show_latest_songs")
    }

    // The cast throws when the fragment is not attached or its activity is not a MainActivity.
    val mainActivity get() = activity as MainActivity

    val observableProgramInHomeSection get() = mainActivity.observableProgramInHomeSection

    // Falls back to the argument bundle while no programma has been set
    var programma: Programma? = null
        get() {
            // The bundle value is cached on the first read; if programma is later set to null, the
            // next read loads the bundle value again.
            if (field == null) {
                field = arguments?.getSerializable("arg_programma") as Programma?
            }
            return field
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_programma, container, false)
    }

    var bannerAdapter: BannerAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageLogo.setVisibleOrGone(showLogo ?: false)
        // Invisible rather than gone, so the carousel area keeps its space when song lists are
        // off.
        recycler.setVisibleOrInvisible(showLatestSongs ?: false)

        if (showLatestSongs == true) {
            // The like icon in each card comes from the alert state when the card is bound, so any
            // change to song alerts forces a full rebind; errors are ignored.
            onCreateSubscriptions.add(
                    app.alertForSongs.asObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                bannerAdapter?.notifyDataSetChanged()
                            }) { _ -> }
            )

            // The emitted list is not used; updateFavoriteState reads membership again from
            // app.favourites.
            onCreateSubscriptions.add(
                    app.observableFavourites
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { favourites ->
                                programma?.let { updateFavoriteState(it) }
                            })
            )

            // The adapter exists only when latest songs are shown, so update(OnAir) does nothing
            // otherwise.
            bannerAdapter = BannerAdapter(app)

            // reverseLayout is true, so position 0 (the extra first item) sits at the end edge,
            // matching the END snap gravity.
            recycler.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, true)
            recycler.adapter = bannerAdapter
            recycler.addOnPageChangeListener { _, _ -> }

            GravitySnapHelper(Gravity.END).attachToRecyclerView(recycler)
        }

        update(programma)
    }

    // The sensor listener is registered only while the fragment is resumed and is released in
    // onPause.
    override fun onResume() {
        imageHome.registerSensorManager()
        super.onResume()
    }

    override fun onPause() {
        imageHome.unregisterSensorManager()
        super.onPause()
    }

    // With 3 songs the carousel shows 4 items: the extra first item plus the songs.
    fun update(onAir: OnAir) {
        bannerAdapter?.songs = onAir.latest_songs
    }

    fun updateFavoriteState(programma: Programma) {
        // The listener is removed before isChecked is set, so syncing the toggle from stored state
        // does not call addOrRemove.
        toggleFavouriteMain.setOnCheckedChangeListener(null)
        toggleFavouriteMain.isChecked = app.favourites.containsProgramma(programma)
        toggleFavouriteMain.setOnCheckedChangeListener { _, checked ->
            view?.let { app.favourites.addOrRemove(it, programma, checked) }
        }
    }

    fun update(programma: Programma?) {
        programma?.let {
            // Carriage returns and newlines are stripped so the title stays on one line.
            textTitle.text = programma.nome_programma?.replace("(\\r|\\n)".toRegex(), "")

            textTitle.setOnClickListener { _ ->
                programma.id_programma?.let { id_programma ->
                    NavigationManager.that.goSectionPalinsenstoDettaglio(
                            app,
                            id_programma
                    )
                }
            }

            // Only the first host is shown; a missing or blank name gives empty text instead of a
            // bare "con".
            val conduttore = programma.conduttori?.getOrNull(0)?.nome_conduttore
            val conduttoreText =
                    if (conduttore.isNullOrBlank()) ""
                    else "con $conduttore"

            textConduttori.text = conduttoreText
            // The start uses HH (00–23) and the end uses kk (1–24), so a show ending at midnight
            // reads "alle 24:00".
            textOrari.text = "dalle ${programma.beginTime?.toString("HH:mm")} alle ${programma.endTime?.toString("kk:mm")}"

            Glide.with(activity!!)
                    .load(programma.image_app?.get(activity!!))
                    .placeholder(R.drawable.components_placeholder_home)
                    .into(imageHome)

            updateFavoriteState(programma)

            buttonShareMain.setOnClickListener {
                activity?.let { activity ->
                    activity.shareStuff(programma)
                }
            }

            buttonSms.setOnClickListener {
                NavigationManager.that.sendSms(app)
            }

            // The TV button is shown only when the programma has a non-blank tv value.
            buttonTv.setVisibleOrGone(!programma.tv.isNullOrBlank())

            buttonTv.setOnClickListener {
                NavigationManager.that.openTv(app)
            }

            val id_programma = programma.id_programma
            if (id_programma != null) {
                // This uses the same pattern of detaching the listener before setting state;
                // without an id the alert toggle keeps its previous state and listener.
                toggleAlertMain.setOnCheckedChangeListener(null)
                toggleAlertMain.isChecked = app.alertForProgram(id_programma)
                toggleAlertMain.setOnCheckedChangeListener { _, checked ->
                    view?.let { app.alertForProgram(it, id_programma, checked) }
                }
            }

            // The programma is published only after all views are bound, and only when it is
            // non-null.
            observableProgramInHomeSection.onNext(programma)
        }
    }

    class BannerHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(app: RadioApplication, song: Song?, isLiked: Boolean) {
            // This is applied to every holder, including the extra first item that has no song.
            percentContainer.percentX = 0.9f

            // A null song (the extra first item) leaves the text and buttons without data or
            // listeners.
            song?.let {
                textSongName.text = it.brano
                textSongArtist.text = it.artista

                val resourceLike =
                        if (isLiked) R.drawable.alert_song_selected_icon
                        else R.drawable.alert_song_icon

                buttonBannerLike.setImageResource(resourceLike)
                buttonBannerLike.setOnClickListener {
                    // This requests the opposite of the state at bind time; the icon changes when
                    // the alertForSongs stream triggers a rebind.
                    app.alertForSong(containerView, song, !isLiked)
                }

                buttonBannerShare.setOnClickListener {
                    containerView.context.shareStuff(song)
                }

                buttonSong.setOnClickListener {
                    NavigationManager.that.openMenuSong(app, song)
                }
            }
        }
    }

    class BannerAdapter(
            val app: RadioApplication
    ) : RecyclerView.Adapter<BannerHolder>() {
        /**
         * Only a change from true to false sends notifyItemRemoved(0); the songs setter then sends
         * notifyDataSetChanged anyway.
         */
        var showTrascina: Boolean = true
            set (value) {
                if (field != value) {
                    if (!value) notifyItemRemoved(0)
                }
                field = value
            }

        var songs: List<Song>? = null
            set (value) {
                // Songs are stored sorted by posizione, and the extra first item stays only while
                // the new list is non-empty.
                field = value?.sortedBy { it.posizione }

                showTrascina = !value.isNullOrEmpty()

                notifyDataSetChanged()
            }

        /**
         * This is the song count plus one while the extra first item is shown; with songs still
         * null it counts only that item.
         */
        override fun getItemCount() =
                (songs?.size ?: 0) + if (showTrascina) 1 else 0

        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ) = when (viewType) {
            // View types are layout resource ids, so getItemViewType and this switch must use the
            // same ids.
            R.layout.item_last_song_trascina ->
                BannerHolder(
                        LayoutInflater.from(parent.context).inflate(
                                R.layout.item_last_song_trascina,
                                parent,
                                false
                        )
                )

            else ->
                BannerHolder(
                        LayoutInflater.from(parent.context).inflate(
                                R.layout.item_last_song,
                                parent,
                                false
                        )
                )
        }

        override fun onBindViewHolder(holder: BannerHolder, position: Int) {
            if (position <= 0 && showTrascina) {
                holder.bind(app, null, false)
            } else {
                // Positions shift past the extra item: with it shown, position 2 maps to songs[1];
                // without it, position 2 maps to songs[2].
                val song = songs!![position - if (showTrascina) 1 else 0]
                holder.bind(app, song, app.alertForSong(song))
            }
        }

        override fun getItemViewType(position: Int) =
                if (position <= 0 && showTrascina) R.layout.item_last_song_trascina else R.layout.item_last_song
    }
}
