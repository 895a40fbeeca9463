/*
 * Shows one news item in detail. The factory stores the News in the fragment's arguments, and the
 * lazy news property reads it back. onViewCreated sets the banner ad unit, then calls update.
 * update tracks an analytics view, loads the artwork, fills the date, title and web view body, and
 * wires the share button and the banner's scroll target.
 */
package it.obvara.android.rmc.fragments.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide

import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.BaseBackFragment
import it.mediaset.radiomodule.api.AnalyticsContext
import it.mediaset.radiomodule.api.News
import it.mediaset.radiomodule.firebase.AdUnitKey
import it.mediaset.radiomodule.utils.AnalyticsHelper
import it.mediaset.radiomodule.utils.initWebView
import it.mediaset.radiomodule.utils.share.shareStuff

import kotlinx.android.synthetic.main.fragment_news_dettaglio.*

class NewsDettaglioFragment : BaseBackFragment() {

    companion object {
        /**
         * The News must be Serializable, since it travels in the Bundle under arg_news, the same
         * key the news property reads.
         */
        fun new(news: News) : NewsDettaglioFragment {
            val f = NewsDettaglioFragment()
            val args = Bundle().apply {
                putSerializable("arg_news", news)
            }
            f.arguments = args
            return f
        }
    }

    override val paddingForPlayerWidget = false

    val news by lazy {
        // This is evaluated on first access, so the arguments set by new must be in place before
        // the view is created.
        arguments?.getSerializable("arg_news") as News
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?) : View {
        return inflater.inflate(R.layout.fragment_news_dettaglio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bannerAdViewContainer.adUnitId = AdUnitKey.other
        update(news)
    }

    fun update(news: News) {
        // Analytics tracking and the banner's page URL are set only when a previous analytics
        // context exists. Its pageSection is carried over, and a missing title, id or link becomes
        // an empty string.
        AnalyticsHelper.shared.lastAnalyticsContext?.let { lastAnalyticsContext ->
            val context = AnalyticsContext(
                "notizia",
                news.titolo ?: "",
                lastAnalyticsContext.pageSection,
                news.sezione,
                null,
                news.id?.toString() ?: "",
                news.link ?: "",
                "articolo"
            )
            bannerAdViewContainer.pageUrl = context.pageUrl
            trackView(context)
        }

        // activity!! requires the fragment to be attached whenever update runs.
        val imageUrl = news.image?.get(activity!!)

        // An empty URL is passed as null, so it is treated like a missing image and the
        // placeholder stays in place.
        Glide.with(activity!!)
                .load(if (imageUrl.isNullOrEmpty()) { null} else { imageUrl })
                .placeholder(R.drawable.drawable_placeholder_big)
                .into(imageNewsArtwork)

        textNewsDate.text = news.data
        textNewsTitle.text = news.titolo

        // webview content
        initWebView(webview, webview_container, news.descrizione ?: "", "#212121", "#FFFFFF")

        buttonCondividi.setOnClickListener {
            shareStuff(activity as Context, news)
        }

        // set up banner check
        bannerScrollView.setTargetView(bannerAdViewContainer)
    }
}
