package it.obvara.android.rmc.adapter

import android.view.View

import it.obvara.android.rmc.navigation.NavigationManager
import it.mediaset.radiomodule.api.MediaItem
import it.mediaset.radiomodule.api.News
import it.mediaset.radiomodule.application.RadioApplication

/**
 * The news of a category, all at once: a tap opens the article, the toggle keeps it in the
 * favourites.
 */
class NewsAdapterNew(app: RadioApplication, showBanner: Boolean) : MediaItemAdapter(app, false, showBanner,
        { NavigationManager.that.goSectionNewsDettaglio(app, it as News) },
        { app.favourites.containsNews(it.galleryId) },
        { _, _ -> }) {

    fun setNews(news: List<News>?) {
        addItems(1, news)
        size = news?.size ?: 0
    }

    override fun loadPage(page: Int): Nothing? = null

    override fun favourite(view: View, item: MediaItem, add: Boolean) = app.favourites.addOrRemove(view, item as News, add)
}
