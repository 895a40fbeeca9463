/*
 * Shows news grouped by category, with a selector row on top. The loading base class gets its
 * request from loadFunction and hands the category list to loadedFunction. loadedFunction calls
 * update, which stores the categories and fills the selector names. Picking a selector item or
 * pulling to refresh calls loadSection with an index into those categories; it fetches that
 * category's news and shows the list, an empty-category message or an error. A subscription opened
 * in onStart redraws the list whenever the config observable emits.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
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

import kotlinx.android.synthetic.main.fragment_section_with_selector_and_swipe.*
import kotlinx.android.synthetic.main.fragment_section_with_selector_and_swipe.view.*

class NewsFragment : LoadingBackFragment<NewsCategoryListResponse>() {

    companion object {
        fun new(hideBack : Boolean = false) : NewsFragment {
            val f = NewsFragment()
            val args = Bundle().apply {
                putBoolean("arg_hide_back", hideBack)
            }
            f.arguments = args
            return f
        }
    }

    val hideBack by lazy {
        // This defaults to false when there are no arguments; new sets it to hide the back button.
        arguments?.getBoolean("arg_hide_back") ?: false
    }

    // The request runs on the io scheduler and delivers on the main thread, so update can safely
    // touch the selector views.
    override fun loadFunction(): () -> Observable<NewsCategoryListResponse> =
            { app.apiController.api.newsCategories("ws_apps_rmc").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }

    override fun loadedFunction(): (NewsCategoryListResponse) -> Unit = { resp ->
        update(resp)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?) : View {
        return inflater.inflate(R.layout.fragment_section_with_selector_and_swipe, container, false)
    }

    var newsAdapter: NewsAdapterNew? = null

    var selectorAdapter: RoundedSelector.RoundedItemsAdapter? = null

    var categories: List<NewsCategory>? = null

    // This is looked up through view each time, so it is null once the view is gone, and callers
    // use safe calls.
    val swipeToRefresh: SwipeRefreshLayout?
        get() = view?.swipeRefresh

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonBack.setGone(hideBack)

        textTitle.text = "NEWS"

        newsAdapter = NewsAdapterNew(app, true)
        recycler.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = newsAdapter

        selectorAdapter =
                RoundedSelector.RoundedItemsAdapter(false, R.drawable.background_rounded_indigo,
                        {
                            // The click callback receives the tapped index; it loads that category
                            // and scrolls the selector to it.
                            loadSection(it)
                            selector.scrollToPosition(it)
                        },
                        {})
        selector.setVisibleOrGone(true)
        selector.adapter = selectorAdapter

        swipeToRefresh?.setOnRefreshListener {
            // Reloads the currently selected category, or the first one if the selector adapter is
            // not set yet.
            loadSection(selectorAdapter?.selectedItem ?: 0)
        }
    }

    /**
     * The category request on screen: the next one, or the end of the view, cancels it.
     */
    private var sectionRequest: Disposable? = null

    private fun loadSection(section: Int) {
        recycler.scrollToPosition(0)
        // Nothing is requested when the categories are not loaded yet or the chosen category has
        // no link.
        categories?.get(section)?.link
                ?.also { link ->
                    showLoading()
                    // The previous request is taken out of onCreateSubscriptions before the new
                    // one is added there, so that set holds at most one section request.
                    sectionRequest?.let { request -> onCreateSubscriptions.remove(request) }
                    sectionRequest = app.apiController.api.newsForCategoryLink(link)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                trackView(it.analyticsContext)
                                newsAdapter?.pageUrl = it.analyticsContext?.pageUrl
                                swipeToRefresh?.isRefreshing = false
                                // The elvis operator binds tighter than ==, so a null or empty
                                // list counts as 0. For example, a list of size 0 shows the
                                // no-news message instead of the list.
                                if (it.news?.size ?: 0 == 0) {
                                    showError("Non ci sono news in questa categoria")
                                } else {
                                    showData()
                                    newsAdapter?.setNews(it.news)
                                }
                            }, {
                                // On failure the refresh indicator is cleared as well, so the
                                // swipe spinner stops along with the error being shown.
                                swipeToRefresh?.isRefreshing = false
                                it.printStackTrace()
                                showError()
                            }).also { request -> onCreateSubscriptions.add(request) }
                }
    }

    override fun onStart() {
        super.onStart()
        // This subscription is added to onStartSubscriptions; each config emission just redraws
        // the adapter's rows.
        onStartSubscriptions.add(app.configJson.asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    newsAdapter?.notifyDataSetChanged()
                })
    }

    fun update(resp: NewsCategoryListResponse) {
        categories = resp.categories
        // Null names become empty strings, so the selector keeps one entry per category and its
        // indices match those used in loadSection.
        val names = resp.categories?.map { it.name ?: "" }
        selectorAdapter?.values = names
        selectorAdapter?.selectedItem = 0
    }
}
