/*
 * Each key is a string constant shared by the code that puts a value into a fragment's arguments
 * and the code that reads it back, so changing it on one side only loses that value.
 */
package it.obvara.android.rmc.util

/**
 *  Chiavi degli argomenti passati ai fragment.
*/
const val ARG_PROGRAMMA = "arg_programma"
const val ARG_PROGRAMMA_REPLICA = "arg_programma_replica"
const val ARG_PROGRAMMA_ID = "arg_programma_id"
const val ARG_SVEGLIA = "arg_sveglia"
const val ARG_PODCAST = "arg_podcast"
const val ARG_PODCAST_NAME = "arg_podcast_name"
const val ARG_PODCAST_SLUG = "arg_podcast_slug"

const val ARG_NEWS = "arg_news"
const val ARG_GALLERIA = "arg_galleria"
const val ARG_PLAYLIST_ITEM = "arg_playlist_item"

const val ARG_SHOW_LOGO = "arg_show_logo"
const val ARG_IMAGE = "arg_image"
const val ARG_HIDE_BACK = "arg_hide_back"
const val ARG_SHOW_LATEST_SONGS = "arg_show_latest_songs"
