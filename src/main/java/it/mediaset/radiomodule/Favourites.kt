/*
 * Wraps one FavouritesData, which holds six mutable lists, and edits it in place. Each addOrRemove
 * overload passes its list and a key-matching predicate to change. change guards against no-op
 * edits, mutates the list, publishes this object on subject and shows an undo snackbar. The
 * contains checks compare the same keys that the predicates use.
 */
package it.mediaset.radiomodule

import android.view.View

import com.google.android.material.snackbar.Snackbar

import io.reactivex.subjects.BehaviorSubject

import it.mediaset.radiomodule.api.Gallery
import it.mediaset.radiomodule.api.News
import it.mediaset.radiomodule.api.PodcastAudioStreaming
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.Replica
import it.mediaset.radiomodule.api.Video

/**
 * The user's favourites. Each change is published on subject and confirmed with a snackbar whose
 * "Annulla" reverts it.
 */
class Favourites(val colorRes: Int, val subject: BehaviorSubject<Favourites>, private val data: FavouritesData = FavouritesData()) {

    val podcast: List<PodcastAudioStreaming>? get() = data.podcast
    val repliche: List<Replica>? get() = data.repliche
    val news: List<News>? get() = data.news
    val gallerie: List<Gallery>? get() = data.gallerie
    val video: List<Video>? get() = data.video
    val programmi: List<Programma>? get() = data.programmi

    /**
     * This is the total number of entries across all six lists.
     */
    fun size(): Int = data.podcast.size + data.repliche.size + data.news.size + data.gallerie.size + data.video.size + data.programmi.size

    /**
     * This returns the live backing data, not a copy. Edits made through it are not published on
     * subject.
     */
    fun toFavouriteData(): FavouritesData = data

    fun containsProgramma(programma: Programma) = data.programmi.any { it.id_programma == programma.id_programma }
    fun containsReplica(replica: Replica) = data.repliche.any { it.musicId == replica.musicId }
    fun containsPodcast(podcast: PodcastAudioStreaming) = data.podcast.any { it.musicId == podcast.musicId }
    /**
     * The String-id checks accept null, and null then matches any entry whose id is null.
     */
    fun containsNews(id: String?) = data.news.any { it.id == id }
    fun containsGallery(id: String?) = data.gallerie.any { it.id == id }
    fun containsVideo(id: String?) = data.video.any { it.id == id }

    fun addOrRemove(view: View, programma: Programma, add: Boolean) = change(view, data.programmi, programma, add) { it.id_programma == programma.id_programma }

    fun addOrRemove(view: View, replica: Replica, add: Boolean) = change(view, data.repliche, replica, add) { it.musicId == replica.musicId }

    fun addOrRemove(view: View, podcast: PodcastAudioStreaming, add: Boolean) = change(view, data.podcast, podcast, add) { it.musicId == podcast.musicId }

    fun addOrRemove(view: View, news: News, add: Boolean) = change(view, data.news, news, add) { it.id == news.id }

    fun addOrRemove(view: View, gallery: Gallery, add: Boolean) = change(view, data.gallerie, gallery, add) { it.id == gallery.id }

    fun addOrRemove(view: View, video: Video, add: Boolean) = change(view, data.video, video, add) { it.id == video.id }

    /**
     * Adding what is already there (an entry that is the same item), or removing what is not,
     * changes nothing and shows nothing. "Annulla" makes the opposite change.
     */
    private fun <T> change(view: View, list: MutableList<T>, item: T, add: Boolean, same: (T) -> Boolean) {
        // This returns when add equals "already present". Adding a present item or removing an
        // absent one therefore changes nothing and shows no snackbar.
        if (add == list.any(same))
            return
        // removeAll drops every entry with the matching key, so duplicates go in one removal. A
        // re-add appends the item at the end of the list.
        if (add) list.add(item) else list.removeAll(same)
        // This publishes the same mutated object, not a snapshot.
        subject.onNext(this)
        // The duration is given directly in milliseconds (2000).
        val snack = Snackbar.make(view, if (add) "Aggiunto ai preferiti" else "Rimosso dai preferiti", 2000)
        snack.setActionTextColor(view.resources.getColor(colorRes))
        // The undo runs change with the flag flipped, so it shows its own snackbar that can undo
        // again. If the list changed in the meantime, the guard turns it into a no-op.
        snack.setAction("Annulla") { change(view, list, item, !add, same) }
        snack.show()
    }
}
