/*
 * Detail page for a gallery or a video. The item comes in through the arguments; the loading base
 * class calls loadFunction to fetch the full record by its galleryId and then passes the result to
 * loadedFunction. That sets the banner's page URL, tracks the view and calls update, which fills a
 * pager of image pages, the title, date and description, a video play button, and the share
 * button.
 */
package it.obvara.android.rmc.fragments.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.WebviewVideoActivity
import it.obvara.android.rmc.view.LoadingBackFragment
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.radiomodule.api.Gallery
import it.mediaset.radiomodule.api.GalleryResponse
import it.mediaset.radiomodule.api.MediaItem
import it.mediaset.radiomodule.api.Video
import it.mediaset.radiomodule.api.VideoResponse
import it.mediaset.radiomodule.firebase.AdUnitKey
import it.mediaset.radiomodule.utils.initWebView
import it.mediaset.radiomodule.utils.share.shareStuff
import kotlinx.android.synthetic.main.fragment_media_dettaglio.*

class MediaDettaglioFragment : LoadingBackFragment<Any>() {

    // The argument must be a non-null MediaItem, or this cast throws on first access.
    private val media: MediaItem by lazy { arguments?.getSerializable("arg_galleria") as MediaItem }

    // The request is picked by the item's type: a Gallery calls the gallery endpoint and a Video
    // calls the video endpoint. Both are cast to Observable<Any> to fit the base class's type
    // parameter, and any other type throws. galleryId must be non-null.
    override fun loadFunction() = {
        if (media is Gallery)
            app.apiController.api.gallery("ws_apps_rmc", media.galleryId!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()) as Observable<Any>
        else if (media is Video)
            app.apiController.api.video("ws_apps_rmc", media.galleryId!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()) as Observable<Any>
        else throw RuntimeException("Media have to be a Video or Gallery")
    }

    // Gallery and video responses are handled the same way. A result of any other type is ignored
    // and leaves the page unfilled.
    override fun loadedFunction(): (Any) -> Unit = {
        if (it is VideoResponse) {
            bannerAdViewContainer.pageUrl = it.analyticsContext?.pageUrl
            trackView(it.analyticsContext)
            update(it.videos)
        } else if (it is GalleryResponse) {
            bannerAdViewContainer.pageUrl = it.analyticsContext?.pageUrl
            trackView(it.analyticsContext)
            update(it.gallery)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_dettaglio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bannerAdViewContainer.setAdUnitId(AdUnitKey.other)
    }

    // Runs on the main thread, because loadFunction observes there, and it needs the view, since
    // it uses the synthetic view fields.
    fun update(mediaItem: MediaItem) {
        with (pagerGallery) {
            // Nested pages belong to the child fragment manager, so they live and die with this
            // fragment. A new adapter is set on each update.
            adapter = ImageAdapter(childFragmentManager, mediaItem.galleryThumbs)
        }
        pagerIndicatorGallery.attachToViewPager(pagerGallery)
        // The indicator shows only for two or more images. For example, a null list gives 0 and
        // hides it, one image hides it, and two images show it.
        pagerIndicatorGallery.setVisibleOrGone(1 < (mediaItem.galleryThumbs?.size ?: 0))

        imageVideoThumb.setVisibleOrGone(mediaItem is Video)
        if (mediaItem is Video) {
            imageVideoThumb.setOnClickListener {
                // Without a video file the click does nothing.
                mediaItem.file_video?.let { file_video ->
                    startActivity(WebviewVideoActivity.getIntent(app, file_video))
                }
            }
        }

        textNewsTitle.text = mediaItem.galleryTitle
        textNewsDate.text = mediaItem.galleryDate

        with (webview) {
            // A null description becomes an empty string.
            initWebView(
                    webview_container,
                    mediaItem.galleryDescription ?: "",
                    "#000000",
                    "#FFFFFF")
        }

        buttonCondividi.setOnClickListener {
            shareStuff(activity as Context, mediaItem)
        }

        with (bannerScrollView) {
            targetView = bannerAdViewContainer
        }
    }

    companion object {

        fun new(news: MediaItem): MediaDettaglioFragment {
            val fragment = MediaDettaglioFragment()
            val args = Bundle()
            args.putSerializable("arg_galleria", news)
            fragment.arguments = args
            return fragment
        }
    }

    // A null list gives zero pages, so getItem is never asked for an index. Off-screen pages are
    // rebuilt through ImageFragment.new from the URL at their position.
    class ImageAdapter(fm: FragmentManager, val images: List<String>?):
            FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return ImageFragment.new(images?.get(position))
        }

        override fun getCount(): Int {
            return images?.size ?: 0
        }
    }
}
