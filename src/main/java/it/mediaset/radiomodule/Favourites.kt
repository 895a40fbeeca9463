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

    fun size(): Int = data.podcast.size + data.repliche.size + data.news.size + data.gallerie.size + data.video.size + data.programmi.size

    fun toFavouriteData(): FavouritesData = data

    fun containsProgramma(programma: Programma) = data.programmi.any { it.id_programma == programma.id_programma }
    fun containsReplica(replica: Replica) = data.repliche.any { it.musicId == replica.musicId }
    fun containsPodcast(podcast: PodcastAudioStreaming) = data.podcast.any { it.musicId == podcast.musicId }
    fun containsNews(id: String?) = data.news.any { it.id == id }
    fun containsGallery(id: String?) = data.gallerie.any { it.id == id }
    fun containsVideo(id: String?) = data.video.any { it.id == id }

    fun addOrRemove(view: View, programma: Programma, add: Boolean): Unit =
            change(view, add, containsProgramma(programma), { data.programmi.add(programma) }, { data.programmi.removeAll { it.id_programma == programma.id_programma } }) { addOrRemove(view, programma, !add) }

    fun addOrRemove(view: View, replica: Replica, add: Boolean): Unit =
            change(view, add, containsReplica(replica), { data.repliche.add(replica) }, { data.repliche.removeAll { it.musicId == replica.musicId } }) { addOrRemove(view, replica, !add) }

    fun addOrRemove(view: View, podcast: PodcastAudioStreaming, add: Boolean): Unit =
            change(view, add, containsPodcast(podcast), { data.podcast.add(podcast) }, { data.podcast.removeAll { it.musicId == podcast.musicId } }) { addOrRemove(view, podcast, !add) }

    fun addOrRemove(view: View, news: News, add: Boolean): Unit =
            change(view, add, containsNews(news.id), { data.news.add(news) }, { data.news.removeAll { it.id == news.id } }) { addOrRemove(view, news, !add) }

    fun addOrRemove(view: View, gallery: Gallery, add: Boolean): Unit =
            change(view, add, containsGallery(gallery.id), { data.gallerie.add(gallery) }, { data.gallerie.removeAll { it.id == gallery.id } }) { addOrRemove(view, gallery, !add) }

    fun addOrRemove(view: View, video: Video, add: Boolean): Unit =
            change(view, add, containsVideo(video.id), { data.video.add(video) }, { data.video.removeAll { it.id == video.id } }) { addOrRemove(view, video, !add) }

    /**
     * Adding what is already there, or removing what is not, changes nothing and shows nothing.
     */
    private fun change(view: View, add: Boolean, contained: Boolean, adder: () -> Unit, remover: () -> Unit, undo: () -> Unit) {
        if (add == contained)
            return
        if (add) adder() else remover()
        subject.onNext(this)
        val snack = Snackbar.make(view, if (add) "Aggiunto ai preferiti" else "Rimosso dai preferiti", 2000)
        snack.setActionTextColor(view.resources.getColor(colorRes))
        snack.setAction("Annulla") { undo() }
        snack.show()
    }
}
