/*
 * Shows a paged vertical list of photo galleries with favourite toggles and a loading/error
 * screen. onViewCreated builds an ImageGalleryAdapter, binds it to the recycler and requests page
 * 1; loadPage fetches 10 items per page off the main thread and appends them on it. A favourites
 * subscription redraws rows, and onDestroyView disposes the adapter.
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
import it.mediaset.radiomodule.api.Gallery
import it.mediaset.radiomodule.api.GalleryListResponse
import it.mediaset.radiomodule.application.RadioApplication

class FotoFragment : BaseBackFragment() {

  companion object {
    fun new() = FotoFragment()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_section_with_selector, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<TextView>(R.id.textTitle).text = "FOTO"

    view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
    // The field outlives the view, so an adapter from an earlier view of this same fragment is
    // disposed before being replaced.
    galleryAdapter?.dispose()
    galleryAdapter = ImageGalleryAdapter(
        app,
        view!!,
        view!!.findViewById(R.id.loadingProgressScreen),
        { response, page ->
          when (page) {
            // Only page 1 stores the analytics page URL and tracks the view; later pages of the
            // same list skip both.
            1 -> {
              galleryAdapter?.pageUrl = response.analyticsContext?.pageUrl
              trackView(response.analyticsContext)
            }
          }
        }
    )
    view!!.findViewById<RecyclerView>(R.id.recycler).adapter = galleryAdapter
    galleryAdapter?.loadPage(1)

    onCreateSubscriptions.add(
        app.observableFavourites
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
              // Redraws every row so each favourite icon re-reads isFavourite against the updated
              // app.favourites.
              galleryAdapter?.notifyDataSetChanged()
            }
    )
  }

  override fun onDestroyView() {
    super.onDestroyView()
    galleryAdapter?.dispose()
  }

  private var galleryAdapter: MediaItemAdapter? = null

  class ImageGalleryAdapter(
      app: RadioApplication,
      container: View,
      val progress: LoadingProgressScreen,
      val onPageLoaded: (GalleryListResponse, Int) -> Unit
  ) : MediaItemAdapter(app,
      isCompact = false,
      showBanner = true,
      onItemClick = { item -> NavigationManager.that.goSectionMediaDettaglio(app, item) },
      isFavourite = { item -> app.favourites.containsGallery(item?.galleryId) },
      onFavourite = { item, isFavourite -> app.favourites.addOrRemove(container, item as Gallery, isFavourite) }) {

    // Page 1 shows the full loading screen, while later pages switch to data so the existing rows
    // stay visible as more load. On success size takes the server total and the items are added
    // for that page; on failure, retry restarts from page 1 rather than from the failed page.
    override fun loadPage(page: Int): Disposable {
      if (page == 1)
        progress.showLoading()
      else
        progress.showData()

      return app.apiController.api.galleryList("ws_apps_rmc", page, 10)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            onPageLoaded(it, page)
            progress.showData()
            size = it.total
            addItems(page, it.gallery)
          }, {
            progress.showError("Non sono riuscito a caricare le gallerie")
            progress.setOnRetryListener { loadPage(1) }
          })
    }

  }
}
