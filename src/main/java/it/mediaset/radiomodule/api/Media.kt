/*
 * Gson-mapped media models: galleries, videos and news each expose their own fields through
 * MediaItem, so lists and detail screens can show any of them alike. Every constructor field is
 * nullable with a null default, so a missing JSON key leaves null.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * What the media lists and the media detail show of a gallery, a video or a news item.
 */
interface MediaItem : Serializable {
    val galleryId: String?
    val galleryThumbs: List<String>?
    val galleryTitle: String?
    val galleryDate: String?
    val galleryDescription: String?
}

data class Gallery(
    val id: String? = null,
    val titolo: String? = null,
    val data: String? = null,
    val descrizione: String? = null,
    val immagini: List<String>? = null,
    val share: Share? = null
) : MediaItem {
    override val galleryId get() = id
    /**
     * A gallery's thumbnails are its whole image list, which may be null.
     */
    override val galleryThumbs get() = immagini
    override val galleryTitle get() = titolo
    override val galleryDate get() = data
    override val galleryDescription get() = descrizione
}

data class Video(
    val id: String? = null,
    val titolo: String? = null,
    val data: String? = null,
    val descrizione: String? = null,
    val immagine: String? = null,
    val file_video: String? = null,
    val share: Share? = null
) : MediaItem {
    override val galleryId get() = id
    /**
     * A video has one image, so its thumbnails are a list of zero or one items: a null immagine
     * gives an empty list, never null.
     */
    override val galleryThumbs get() = listOfNotNull(immagine)
    override val galleryTitle get() = titolo
    override val galleryDate get() = data
    override val galleryDescription get() = descrizione
}

data class News(
    val id: String? = null,
    val titolo: String? = null,
    val sezione: String? = null,
    val link: String? = null,
    val data: String? = null,
    val descrizione: String? = null,
    val image: MultiresImage? = null,
    val share: Share? = null
) : MediaItem {
    override val galleryId get() = id
    /**
     * Only the high entry of the news image is used; a missing image or a missing high entry gives
     * an empty list.
     */
    override val galleryThumbs get() = listOfNotNull(image?.high)
    override val galleryTitle get() = titolo
    override val galleryDate get() = data
    override val galleryDescription get() = descrizione
}

data class NewsCategory(val name: String?, val link: String?)

/**
 * categories stays null when the key is absent, so readers must handle null as well as an empty
 * list.
 */
data class NewsCategoryListResponse(val categories: List<NewsCategory>?)

data class VideoListResponse(
        val total: Int,
        val videos: List<Video>,
        @SerializedName("AnalyticsContext")
        val analyticsContext: AnalyticsContext?
)

/**
 * "videos" holds the one video asked for.
 */
data class VideoResponse(val videos: Video,
                         @SerializedName("AnalyticsContext")
                         val analyticsContext: AnalyticsContext?
)
