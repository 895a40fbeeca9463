package it.mediaset.radiomodule

import it.mediaset.radiomodule.api.Gallery
import it.mediaset.radiomodule.api.News
import it.mediaset.radiomodule.api.PodcastAudioStreaming
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.Replica
import it.mediaset.radiomodule.api.Video

/**
 * What the "favourites" preference stores.
 */
data class FavouritesData(
    val podcast: MutableList<PodcastAudioStreaming> = mutableListOf(),
    val repliche: MutableList<Replica> = mutableListOf(),
    val news: MutableList<News> = mutableListOf(),
    val gallerie: MutableList<Gallery> = mutableListOf(),
    val video: MutableList<Video> = mutableListOf(),
    val programmi: MutableList<Programma> = mutableListOf()
)
