/*
 * Shows a paged list of videos in a recycler, fetching each page from the video list API on an IO
 * thread and handling the result on the main thread. Each time the view is created, the fragment
 * disposes any earlier adapter, builds a new VideoAdapter and requests page 1. The adapter's
 * loadPage drives the progress screen and passes the items on. The first page's response also
 * supplies the page URL and the analytics context for view tracking. Any change to favourites
 * redraws the list so favourite marks stay current.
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
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.MediaItemAdapter
import it.obvara.android.rmc.fragments.BaseBackFragment
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.LoadingProgressScreen
import it.mediaset.radiomodule.api.VideoListResponse
import it.mediaset.radiomodule.api.Video
import it.mediaset.radiomodule.application.RadioApplication

class VideoFragment : BaseBackFragment() {
    var galleryAdapter: MediaItemAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_section_with_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.textTitle).text = "VIDEO"
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(requireContext())

        // The view can be recreated while this fragment lives on, so the old adapter's work is
        // disposed before it is replaced.
        galleryAdapter?.dispose()
        galleryAdapter = VideoAdapter(
            app = app,
            container = view,
            progress = view.findViewById(R.id.loadingProgressScreen)
        ) { resp, loadedPage ->
            if (loadedPage == 1) {
                // Only page 1 sets the page URL and tracks the view, so loading later pages does
                // not track the screen again.
                galleryAdapter?.pageUrl = resp.analyticsContext?.pageUrl
                trackView(resp.analyticsContext)
            }
        }
        recycler.adapter = galleryAdapter
        galleryAdapter?.loadPage(1)

        // Favourite state is read through isFavourite when rows bind, so every favourites emission
        // redraws all rows on the main thread.
        onCreateSubscriptions.add(app.observableFavourites
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { galleryAdapter?.notifyDataSetChanged() })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes the adapter's work along with the view it was bound to.
        galleryAdapter?.dispose()
    }

    /**
     * Item clicks open the media detail screen. Favourites are looked up by galleryId and toggled
     * through app.favourites, which casts each item to Video.
     */
    class VideoAdapter(
        app: RadioApplication,
        container: View,
        val progress: LoadingProgressScreen,
        val onPageLoaded: (VideoListResponse, Int) -> Unit
    ) : MediaItemAdapter(
        app = app,
        isCompact = false,
        showBanner = true,
        onItemClick = { NavigationManager.that.goSectionMediaDettaglio(app, it) },
        isFavourite = { app.favourites.containsVideo(it?.galleryId) },
        onFavourite = { item, state -> app.favourites.addOrRemove(container, item as Video, state) }
    ) {

        override fun loadPage(page: Int): Disposable {
            // Page 1 shows the full loading screen, while later pages keep the loaded data visible
            // during the fetch.
            if (page == 1) progress.showLoading()
            else progress.showData()
            return app.apiController.api
                .videoList(app = "ws_apps_rmc", page = page, pageSize = 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        onPageLoaded(it, page)
                        progress.showData()
                        // size is set to the total count reported by the response, not to the
                        // number of items loaded so far.
                        size = it.total
                        addItems(page, it.videos)
                    },
                    {
                        progress.showError("Non sono riuscito a caricare i video")
                        // Retrying always reloads from page 1, whichever page failed.
                        progress.onRetryListener = { loadPage(1) }
                    }
                )
        }
    }

    companion object {
        fun new(): VideoFragment {
            return VideoFragment()
        }
    }
}
