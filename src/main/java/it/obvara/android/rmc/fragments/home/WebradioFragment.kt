/*
 * Shows web radio stations followed by music star stations, fetched from the API, and marks the
 * station that is currently playing. The observable from loadFunction makes the request on an IO
 * thread and delivers on the main thread. loadedFunction then passes the response's two lists into
 * the adapter through update. The adapter only exists after onViewCreated, so any earlier update
 * is ignored by the null-safe calls. While resumed, the media metadata stream sets the adapter's
 * currentMediaId, and each adapter setter redraws the whole list so the playing row switches
 * style.
 */
package it.obvara.android.rmc.fragments.home

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import it.obvara.android.rmc.R
import it.obvara.android.rmc.adapter.BannerAdapterWrapper
import it.obvara.android.rmc.view.LoadingBackFragment
import it.obvara.android.rmc.view.setGone
import it.obvara.android.rmc.view.setVisibleOrGone
import it.obvara.android.rmc.view.setVisibleOrInvisible
import it.mediaset.radiomodule.api.Radio
import it.mediaset.radiomodule.api.WebRadioListResponse
import it.mediaset.radiomodule.api.WebRadios
import it.mediaset.radiomodule.application.RadioApplication
import it.mediaset.radiomodule.utils.share.shareStuff
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_webradio.*
import io.reactivex.Observable

class WebradioFragment : LoadingBackFragment<WebRadioListResponse>() {

    companion object {
        private const val ARG_HIDE_BACK = "arg_hide_back"
        /**
         * hideBack defaults to false and travels in the arguments bundle, which the fragment keeps
         * when it is recreated.
         */
        fun new(hideBack: Boolean = false) = WebradioFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_HIDE_BACK, hideBack)
            }
        }
    }

    /**
     * Read once on first access; when there are no arguments or the key is absent, the value is
     * false and the back button stays visible.
     */
    val hideBack by lazy {
        arguments?.getBoolean(ARG_HIDE_BACK) ?: false
    }

    override fun loadFunction(): () -> Observable<WebRadioListResponse> = {
        app.apiController.api.webRadioList("ws_apps_rmc")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The lists are pushed last, after the analytics page URL is given to the adapter and the view
     * is tracked.
     */
    override fun loadedFunction(): (WebRadioListResponse) -> Unit = { response ->
        app.manageResponse(response)
        webradioAdapter?.pageUrl = response.analyticsContext?.pageUrl
        trackView(response.analyticsContext)

        update(response.webradios)
    }

    var webradioAdapter: WebradioAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section_with_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.buttonBack).setGone(hideBack)
        view.findViewById<TextView>(R.id.textTitle).text = "WEBRADIO"

        // The callback reports the chosen radio's analytics context whenever a row's open button
        // is pressed.
        webradioAdapter = WebradioAdapter(app) {
            trackView(it.analyticsContext)
        }

        view.findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL,false)
            adapter = webradioAdapter
        }
    }

    override fun onResume() {
        super.onResume()

        // A new subscription is added on every resume; the media id it delivers is compared
        // against each row's musicId when binding.
        onCreateSubscriptions.add(app.observableCurrentMediaMetadata.observeOn(AndroidSchedulers.mainThread()).subscribe {
            webradioAdapter?.currentMediaId = it.description.mediaId
        })
    }

    /**
     * A null webradios keeps the lists already shown; otherwise each assignment redraws the list,
     * so one update redraws it twice.
     */
    fun update(webradios: WebRadios?) {
        webradios?.let {
            webradioAdapter?.webradio = it.webradioChannel
            webradioAdapter?.musicStars = it.musicStar
        }
    }

    class WebradioAdapter(val app: RadioApplication, val onWebRadioSelected: (radio: Radio) -> Unit) : BannerAdapterWrapper<RadioHolder>(app, R.layout.item_banner_container_300x250) {
        var currentMediaId: String? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        var musicStars: List<Radio>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        var webradio: List<Radio>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Web radios come first, then music stars: with 3 web radios and 2 music stars the count
         * is 5, positions 0 to 2 are web radios and 3 to 4 are music stars.
         */
        override fun getOriginalItemCount(): Int = webradioSize() + musicStarsSize()
        fun webradioSize() = webradio?.size ?: 0
        fun musicStarsSize() = musicStars?.size ?: 0

        fun isWebradio(position: Int) = position.let { it < webradioSize() }
        fun isMusicStars(position: Int) = position.let { it >= webradioSize() && it < itemCount }

        /**
         * Positions past the web radios are shifted back into the music star list: with 3 web
         * radios, position 4 returns musicStars[1].
         */
        fun getItem(position: Int): Radio? = position.let {
            return if (it < webradioSize()) {
                webradio?.get(it)
            } else {
                musicStars?.get(it - webradioSize())
            }
        }

        override fun onOriginalCreateViewHolder(parent: ViewGroup, viewType: Int): RadioHolder
                = RadioHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_webradio, parent, false))

        override fun getOriginalItemViewType(position: Int): Int = R.layout.item_webradio

        override fun onOriginalBindViewHolder(holder: RadioHolder, position: Int) {
            // getHeader always returns null, so header equals previousHeader, showHeader is false
            // and the category label stays gone.
            val  previousHeader = if (position > 0) getHeader(position - 1) else null
            val header = getHeader(position)
            getItem(position)!!.let {
                // A row counts as playing when the string form of its musicId equals
                // currentMediaId.
                holder.bind(app, it, TextUtils.equals(it.musicId.toString(), currentMediaId), header != previousHeader, header) {
                    onWebRadioSelected(it)
                }
            }
        }

        fun getHeader(position: Int): String? = null

        /**
         * Every item reports the same id, 0.
         */
        override fun getOriginalItemId(position: Int): Long = 0L
    }

    class RadioHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Every view property is set on each call because holders are reused for other radios.
         */
        fun bind(app: RadioApplication, radio: Radio, showHistogram: Boolean, showHeader: Boolean, header: String?, onSelected: () -> Unit) {
            // An empty image address is treated as missing so the placeholder shows
            Glide.with(itemView.context).load(radio.immagine?.android?.ifEmpty { null }).placeholder(R.drawable.drawable_placeholder_big).into(imageWebRadioArtwork)
            textWebRadioTitle.text = radio.titolo
            textWebRadioSubtitle.text = radio.descrizione

            textWebRadioCategory.setVisibleOrGone(showHeader && header != null)
            textWebRadioCategory.text = header

            // Playback is started before the fragment's selection callback runs.
            buttonOpenWebRadio.setOnClickListener {
                app.play(radio)
                onSelected()
            }

            buttonWebRadioShare.setOnClickListener {
                app.shareStuff(radio)
            }

            // A playing row switches to the dark style: white text on a dark indigo background and
            // the light share icon; other rows use dark text on white.
            buttonWebRadioShare.setImageResource(if (showHistogram) R.drawable.share_big_icon else R.drawable.share_big_black)
            textWebRadioTitle.setTextColor(app.resources.getColor(if (showHistogram) R.color.white else R.color.black))
            textWebRadioSubtitle.setTextColor(app.resources.getColor(if (showHistogram) R.color.white else R.color.warm_grey))
            buttonOpenWebRadio.setBackgroundResource(if (showHistogram) R.color.dark_indigo else R.color.white)

            imageHistogram.setVisibleOrInvisible(showHistogram)
            // The histogram animation is started only for a playing row and only if it is not
            // already running; nothing here stops it on other rows.
            imageHistogram.drawable.let {
                it as AnimatedVectorDrawable
                if (showHistogram && !it.isRunning) {
                    it.start()
                }
            }

            // A playing row shows its full description, while other rows cap it at two lines.
            textWebRadioSubtitle.maxLines = if (showHistogram) 1000 else 2
        }
    }

}
