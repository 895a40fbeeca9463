/*
 * Shows a news screen with a rounded selector of categories above a vertical list of articles.
 * loadFunction supplies the request for the category list, and loadedFunction passes its result to
 * update, which fills the selector and stores the categories. Tapping a selector item or pulling
 * to refresh calls loadSection. loadSection fetches that category's news on an IO thread and shows
 * the list, an empty-category message or an error on the main thread. Until categories arrive,
 * loadSection does nothing but stop the refresh spinner.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.NewsAdapterNew
import it.obvara.android.rmc.view.LoadingBackFragment
import it.obvara.android.rmc.view.RoundedSelector
import it.obvara.android.rmc.view.setGone
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.radiomodule.api.NewsCategory
import it.mediaset.radiomodule.api.NewsCategoryListResponse

class NewsInHomeFragment : LoadingBackFragment<NewsCategoryListResponse>() {

    companion object {
        /**
         * The flag goes into the arguments bundle rather than a field, so the framework can
         * restore it when it re-creates the fragment.
         */
        fun new(hideBack: Boolean = false): NewsInHomeFragment {
            return NewsInHomeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("arg_hide_back", hideBack)
                }
            }
        }
    }

    /**
     * Read once, on first access; with no arguments bundle it falls back to false.
     */
    val hideBack: Boolean by lazy {
        arguments?.getBoolean("arg_hide_back") ?: false
    }

    var newsAdapter: NewsAdapterNew? = null
    var selectorAdapter: RoundedSelector.RoundedItemsAdapter? = null
    /**
     * Stays null until update runs. Position i here matches position i in the selector, because
     * update maps the labels in the same order.
     */
    var categories: List<NewsCategory>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_section_with_selector_and_swipe, container, false)
    }

    /**
     * Looks the view up on every access and is null before the view exists or after it is gone, so
     * callbacks that run then leave the spinner alone.
     */
    val swipeToRefresh: SwipeRefreshLayout?
        get() = this.view?.findViewById(R.id.swipeRefresh)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(R.id.buttonBack).setGone(hideBack)
        requireView().findViewById<TextView>(R.id.textTitle).text = "NEWS"

        newsAdapter = NewsAdapterNew(app, true)

        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = newsAdapter

        // Loads first, then scrolls the selector so the tapped item is in view.
        val onItemPressed = { position: Int ->
            loadSection(position)
            requireView().findViewById<RoundedSelector>(R.id.selector).scrollToPosition(position)
        }
        val onLongPressed = { _: Int -> }

        selectorAdapter = RoundedSelector.RoundedItemsAdapter(false, R.drawable.background_rounded_indigo, onItemPressed, onLongPressed)
        requireView().findViewById<RoundedSelector>(R.id.selector).setVisibleOrGone(true)
        requireView().findViewById<RoundedSelector>(R.id.selector).adapter = selectorAdapter

        // A pull reloads the currently selected category, or position 0 if the selector adapter is
        // missing.
        swipeToRefresh?.setOnRefreshListener {
            loadSection(selectorAdapter?.selectedItem ?: 0)
        }

    }


    /**
     * The category request on screen: the next one, or the end of the view, cancels it.
     */
    private var sectionRequest: Disposable? = null

    private fun loadSection(section: Int) {
        requireView().findViewById<RecyclerView>(R.id.recycler).scrollToPosition(0)

        // getOrNull turns an index past the end, or categories not loaded yet, into a no-op: no
        // loading state and no request, and a pull's spinner stops.
        val categoryLink = categories?.getOrNull(section)?.link
        if (categoryLink == null) swipeToRefresh?.isRefreshing = false
        categoryLink?.also {
            showLoading()
            sectionRequest?.let { request -> onCreateSubscriptions.remove(request) }
            // Work runs on an IO thread, but both callbacks come back on the main thread because
            // they touch views and adapters.
            sectionRequest = app.apiController.api.newsForCategoryLink(it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        trackView(it.analyticsContext)
                        // The adapter keeps the page URL from the latest response; a missing
                        // analytics context sets it to null.
                        newsAdapter?.pageUrl = it.analyticsContext?.pageUrl
                        swipeToRefresh?.isRefreshing = false
                        // A null list and an empty list both count as size 0 and show the same
                        // message.
                        if ((it.news?.size ?: 0) == 0)
                            showError("Non ci sono news in questa categoria")
                        else {
                            showData()
                            newsAdapter?.setNews(it.news)
                        }
                    },
                            {
                                // On failure the spinner stops and the generic error state is
                                // shown in place of the list.
                                swipeToRefresh?.isRefreshing = false
                                it.printStackTrace()
                                showError()
                            }).also { request -> onCreateSubscriptions.add(request) }

        }
    }

    override fun onStart() {
        super.onStart()

        // Each config emission redraws all rows, so displayed items reflect the latest config
        // without a new request.
        onStartSubscriptions.add(
                app.configJson.asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe {
                    newsAdapter?.notifyDataSetChanged()
                }
        )
    }

    override fun loadFunction(): () -> Observable<NewsCategoryListResponse> {
        val appId = "ws_apps_rmc"
        return {
            app.apiController.api.newsCategories(appId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    override fun loadedFunction(): (NewsCategoryListResponse) -> Unit {
        return {
            update(it)
        }
    }

    fun update(resp: NewsCategoryListResponse) {
        categories = resp.categories
        // A category with no name gets an empty label rather than being dropped, which keeps
        // positions aligned with categories.
        selectorAdapter?.values = resp.categories?.map { it.name ?: "" }
        // Each new category list puts the selection back on the first item.
        selectorAdapter?.selectedItem = 0
    }


}
