package it.obvara.android.rmc.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import it.obvara.android.rmc.R
import it.mediaset.radiomodule.api.MediaItem
import it.mediaset.radiomodule.application.RadioApplication

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_media.*

/**
 * Galleries, videos and news, loaded a page at a time: once the last row is shown and fewer than
 * size items are here, loadPage asks for the next page. isCompact shows small rows instead of
 * cards; showBanner puts banners between the rows.
 */
abstract class MediaItemAdapter(
        val app: RadioApplication,
        val isCompact: Boolean,
        showBanner: Boolean,
        val onItemClick: (MediaItem) -> Unit,
        val isFavourite: (MediaItem) -> Boolean,
        val onFavourite: (MediaItem, Boolean) -> Unit)
    : BannerAdapterWrapper<MediaItemAdapter.MediaHolder>(app, R.layout.item_banner_container_300x250, enable = showBanner) {

    private val items = ArrayList<MediaItem>()
    private var lastPage = 0
    private var requestedPage = 0
    private val pages = CompositeDisposable()

    /**
     * How many items there are in all, loaded or not.
     */
    var size = 0

    abstract fun loadPage(page: Int): Disposable?

    /**
     * Page 1 replaces the items; any other page adds to them.
     */
    fun addItems(page: Int, list: List<MediaItem>?) {
        if (page == 1) items.clear()
        list?.let { items.addAll(it) }
        lastPage = page
        requestedPage = page
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun dispose() = pages.dispose()

    override fun getOriginalItemCount() = items.size

    override fun getOriginalItemId(position: Int) = 0L

    override fun getOriginalItemViewType(position: Int) = R.layout.item_media

    override fun onOriginalCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MediaHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false), isCompact)

    override fun onOriginalBindViewHolder(holder: MediaHolder, position: Int) {
        holder.bind(items[position], this)
        if (position == items.size - 1 && items.size < size && requestedPage == lastPage) {
            requestedPage = lastPage + 1
            loadPage(requestedPage)?.let { pages.add(it) }
        }
    }

    /**
     * Favourites change through view, so that their confirmation shows on screen.
     */
    open fun favourite(view: View, item: MediaItem, add: Boolean) = onFavourite(item, add)

    class MediaHolder(override val containerView: View, isCompact: Boolean) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        init {
            if (isCompact) {
                groupMedia.orientation = LinearLayout.HORIZONTAL
                val side = (72 * containerView.resources.displayMetrics.density).toInt()
                imageMediaArtwork.layoutParams = LinearLayout.LayoutParams(side, side)
            }
        }

        fun bind(item: MediaItem, adapter: MediaItemAdapter) {
            Glide.with(itemView.context)
                    .load(item.galleryThumbs?.firstOrNull()?.ifEmpty { null })
                    .placeholder(R.drawable.drawable_placeholder_big)
                    .into(imageMediaArtwork)
            textMediaTitle.text = item.galleryTitle
            textMediaDate.text = item.galleryDate
            buttonOpenMedia.setOnClickListener { adapter.onItemClick(item) }
            // The previous bind's listener goes first, so setting the state of a recycled row
            // changes no favourite.
            toggleFavourite.setOnCheckedChangeListener(null)
            toggleFavourite.isChecked = adapter.isFavourite(item)
            toggleFavourite.setOnCheckedChangeListener { v, checked -> adapter.favourite(v, item, checked) }
        }
    }
}
