/*
 * Shows the user's saved items in three tabs over one RecyclerView: listen later, read later and
 * programmes. The rounded selector passes the tapped index to changeSection, which installs one of
 * three nested adapters. Each adapter subscribes to app.observableFavourites on the main thread,
 * rebuilds its list from every emission and shows or hides the textNoFavourites view. Each tab's
 * subscriptions live in a CompositeDisposable nested inside onCreateSubscriptions, so switching
 * tab disposes them. A separate metadata subscription passes the playing media id to the
 * broadcasts adapter while that adapter is shown.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.MediaItemAdapter
import it.obvara.android.rmc.adapter.ProgrammaAdapter
import it.obvara.android.rmc.adapter.TrasmissioniAdapter
import it.obvara.android.rmc.fragments.BaseFragment
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.RoundedSelector
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.radiomodule.api.Gallery
import it.mediaset.radiomodule.api.News
import it.mediaset.radiomodule.api.PodcastAudioStreaming
import it.mediaset.radiomodule.api.Replica
import it.mediaset.radiomodule.api.Trasmissione
import it.mediaset.radiomodule.api.Video
import it.mediaset.radiomodule.application.RadioApplication

class PreferitiFragment: BaseFragment() {

    object pos {
        const val ASCOLTA = 0
        const val LEGGI = 1
        const val PROGRAMMI = 2
    }

    companion object {
         /**
          * Takes no arguments and builds a fresh instance with no Bundle.
          */
         fun new(): PreferitiFragment {
            return PreferitiFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_preferiti, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view?.findViewById<TextView>(R.id.textTitle)?.text = "PREFERITI"

        val adapter = RoundedSelector.RoundedItemsAdapter(true, R.drawable.background_rounded_indigo,
            { changeSection(it) }, { })
        adapter.values = listOf("Ascolta dopo", "Leggi dopo", "Programmi")
        // Index 0 highlights "Ascolta dopo" in the selector.
        adapter.selectedItem = pos.ASCOLTA
        view?.findViewById<RoundedSelector>(R.id.selector)?.adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.recycler).let {
            it.layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        }

        // The safe cast makes this a no-op while the read-later or programmes tab is shown,
        // because only FavouriteTrasmissioniAdapter has a current media id.
        onCreateSubscriptions.add(app.observableCurrentMediaMetadata.observeOn(
            AndroidSchedulers.mainThread()).subscribe { metadata ->
            (getView()?.findViewById<RecyclerView>(R.id.recycler)?.adapter as? FavouriteTrasmissioniAdapter)?.let {
                it.currentMediaId = metadata.description.mediaId
            }
        })
    }

    /**
     * The shown tab's subscriptions, held in the view's own container.
     */
    private var sectionSubscriptions = CompositeDisposable()

    /**
     * Indices 1 and 2 pick the news and programmes adapters. Any other value, such as 0 or an
     * out-of-range 7, falls through to the broadcasts adapter.
     */
    fun changeSection(index: Int) {
        // The new adapter's favourites subscription goes into a fresh container. Removing the
        // previous one disposes the previous tab's subscriptions, while the view's own, such as the
        // metadata subscription from onViewCreated, stay.
        onCreateSubscriptions.remove(sectionSubscriptions)
        // The new container is registered with the parent before the adapter constructors add
        // their subscriptions to it, so those subscriptions are disposed along with the fragment's
        // own.
        sectionSubscriptions = CompositeDisposable().also { onCreateSubscriptions.add(it) }
        when (index) {
            pos.LEGGI -> {
                requireView().findViewById<RecyclerView>(R.id.recycler).adapter = FavouriteNewsAdapter(app, requireView(), sectionSubscriptions, requireView().findViewById(R.id.textNoFavourites))
            }

            pos.PROGRAMMI -> {
                requireView().findViewById<RecyclerView>(R.id.recycler).adapter = FavouriteProgrammaAdapter(app, requireView(), sectionSubscriptions, requireView().findViewById(R.id.textNoFavourites))
            }

            else -> {
                requireView().findViewById<RecyclerView>(R.id.recycler).adapter = FavouriteTrasmissioniAdapter(app, requireView(), sectionSubscriptions, requireView().findViewById(R.id.textNoFavourites))
            }
        }
    }



    /**
     * Favourite checks and toggles act only on Replica and PodcastAudioStreaming. Any other item
     * reports as not favourite, and tapping its toggle does nothing.
     */
    class FavouriteTrasmissioniAdapter(app: RadioApplication, containerView: View, subscriptions: CompositeDisposable, emptyView: View): TrasmissioniAdapter(app, null, null, null,
        null, showHeader = true, checkFavorite = {
            when (it) {
                is Replica -> app.favourites.containsReplica(it)
                is PodcastAudioStreaming -> app.favourites.containsPodcast(it)
                else -> false
            }
        },
        addToFavourite = { item, add ->
            if (item is Replica) app.favourites.addOrRemove(containerView, item, add)
            else if (item is PodcastAudioStreaming) app.favourites.addOrRemove(containerView, item, add)
        },
        programSelectedDelegate = { }) {

        init {
            subscriptions.add(app.observableFavourites.observeOn(
                AndroidSchedulers.mainThread()).subscribe {
                // Every emission builds a new list: replays first, then podcasts. For example, 2
                // replays and 3 podcasts give 5 rows with the replays on top. A null list adds
                // nothing.
                val trasmissioni = java.util.ArrayList<Trasmissione>()
                it.repliche?.let {
                    trasmissioni.addAll(it)
                }
                it.podcast?.let {
                    trasmissioni.addAll(it)
                }
                this.trasmissioni = trasmissioni
                // The empty view shows when the merged list has no items.
                emptyView.setVisibleOrGone((this.trasmissioni?.size ?: 0) == 0)
            })
        }
    }


    /**
     * A tapped News item opens the news detail screen, while a Gallery or Video item opens the
     * media detail screen. The next two lambdas check and toggle favourites by the item's type and
     * id.
     */
    class FavouriteNewsAdapter(app: RadioApplication, containerView: View, subscriptions: CompositeDisposable, emptyView: View): MediaItemAdapter(app, true, false,
        {
            if (it is News) NavigationManager.that.goSectionNewsDettaglio(app, it)
            else if (it is Gallery) NavigationManager.that.goSectionMediaDettaglio(app, it)
            else if (it is Video) NavigationManager.that.goSectionMediaDettaglio(app, it)
        }, {
            when (it) {
                is News -> app.favourites.containsNews(it.id)
                is Gallery -> app.favourites.containsGallery(it.id)
                is Video -> app.favourites.containsVideo(it.id)
                else -> false
            }
        }, { item, add ->
            if (item is News) app.favourites.addOrRemove(containerView, item, add)
            else if (item is Gallery) app.favourites.addOrRemove(containerView, item, add)
            else if (item is Video) app.favourites.addOrRemove(containerView, item, add)
        }) {

        init {
            subscriptions.add(app.observableFavourites.observeOn(
                 AndroidSchedulers.mainThread()).subscribe {
                 // The list is cleared before every refill, so each emission replaces the previous
                 // contents instead of adding to them.
                 clearItems()
                 addItems(0, it.news)
                 addItems(0, it.gallerie)
                 addItems(0, it.video)
                 // A null list counts as zero. For example, 4 news, null galleries and 1 video
                 // give a size of 5, which keeps the empty view hidden.
                 size = (it.news?.size ?: 0) + (it.gallerie?.size ?: 0) + (it.video?.size ?: 0)
                 emptyView.setVisibleOrGone(size == 0)
             })
        }

        // No page is ever fetched, so the contents come only from the favourites subscription.
        override fun loadPage(page: Int): Disposable? {
            return null
        }
    }

    class FavouriteProgrammaAdapter(app: RadioApplication, containerView: View, subscriptions: CompositeDisposable, emptyView: View): ProgrammaAdapter(app, null, false, false) {

        init {
            // The base adapter's own favouritesSubscription joins the tab's container, so it is
            // disposed when the user switches tab.
            subscriptions.add(favouritesSubscription)
            subscriptions.add(app.observableFavourites.observeOn(
                AndroidSchedulers.mainThread()).subscribe {
                // The programmes list is replaced on every emission. If the emitted list is null,
                // the empty view is shown.
                programmi = it.programmi
                emptyView.setVisibleOrGone((programmi?.size ?: 0) == 0)
            })
        }
    }

}
