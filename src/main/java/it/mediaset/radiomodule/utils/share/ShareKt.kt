/*
 * Opens the system share chooser for content items, and a browser for links. The public shareStuff
 * picks the item's share data by its runtime type. It passes title, description and URL to a
 * private overload that strips HTML and sends them as one plain-text message. Song builds its own
 * message instead. Every started intent carries FLAG_ACTIVITY_NEW_TASK so a non-Activity context
 * can start it.
 */
@file:JvmName("ShareKt")

package it.mediaset.radiomodule.utils.share

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.text.Html
import android.util.Log

import it.mediaset.radiomodule.api.DettaglioProgramma
import it.mediaset.radiomodule.api.Gallery
import it.mediaset.radiomodule.api.News
import it.mediaset.radiomodule.api.Playlist
import it.mediaset.radiomodule.api.PlaylistBrano
import it.mediaset.radiomodule.api.PodcastAudioStreaming
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.ProgrammaReplica
import it.mediaset.radiomodule.api.Radio
import it.mediaset.radiomodule.api.Share
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.api.Trasmissione
import it.mediaset.radiomodule.api.Video
import it.mediaset.radiomodule.application.RadioApplication

/**
 * shareStuff(context, item), called on the context.
 */
@JvmName("shareStuffFrom")
fun Context.shareStuff(item: Any?) = shareStuff(this, item)

/**
 * Null and unmatched types do nothing. A matched item whose share is null still opens the chooser,
 * with an empty title, description and URL.
 */
fun shareStuff(activity: Context, item: Any?) {
    if(item == null) {
        return
    }

    if(item is Share) {
        shareStuff(activity, item.titolo, item.descrizione, item.url)
    } else if (item is Programma) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is DettaglioProgramma) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is News) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is ProgrammaReplica) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is PodcastAudioStreaming) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is Radio) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is Video) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is Gallery) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is Playlist) {
        shareStuff(activity, item.share?.titolo, item.share?.descrizione, item.share?.url)
    } else if (item is PlaylistBrano) {
        // For a song in a playlist, the artist fills the description slot and the Play Store link
        // fills the URL slot.
        shareStuff(activity, item.titolo, item.artista, item.store_google_play)
    } else if (item is Trasmissione) {
        shareStuff(activity, item.shareTrasmissione?.titolo, item.shareTrasmissione?.descrizione, item.shareTrasmissione?.url)
    } else if (item is Song) {
        // The cast throws ClassCastException if the application object is not a RadioApplication.
        val app = activity.applicationContext as RadioApplication
        val testoSostitutivoSeTitoloNonPresente = "Sto ascoltando il brano "+item.brano+" su "+app.configRadioName+". Scarica l'app!\n"+app.configRadioAppLinkPlaystore
        // The three-argument overload sends only this prepared text, so item.brano passed as the
        // title does not appear in the message.
        shareStuff(activity, item.brano, testoSostitutivoSeTitoloNonPresente)
    }
}

private fun shareStuff(activity: Context, titolo: String?, desc: String?, url: String?) {
    // fromHtml turns markup and entities into plain text; for example "A &amp; B" becomes "A & B".
    val titolo = Html.fromHtml(titolo ?: "").toString()
    val desc = Html.fromHtml(desc ?: "").toString()
    val url = url ?: ""

    val intent = Intent()
    intent.setAction(Intent.ACTION_SEND)
    // Parts are joined by newlines even when empty: title "T", no description and URL "u" give
    // "T\n\nu".
    intent.putExtra(Intent.EXTRA_TEXT, titolo+"\n"+desc+"\n"+url)
    intent.setFlags(FLAG_ACTIVITY_NEW_TASK)
    intent.setType("text/plain")

    // The chooser is the intent actually started, so it needs the new-task flag as well.
    val share_intent = Intent.createChooser(intent, "Condividi")
    share_intent.setFlags(FLAG_ACTIVITY_NEW_TASK)
    activity.startActivity(share_intent)
}

/**
 * The title is converted but never sent; only the description goes into EXTRA_TEXT, and it is
 * empty when null.
 */
private fun shareStuff(activity: Context, titolo: String?, desc: String?) {
    var titolo = titolo
    var desc = desc

    if (titolo != null) {
        titolo = Html.fromHtml(titolo).toString()
    }
    if (desc != null) {
        desc = Html.fromHtml(desc).toString()
    } else {
        desc = ""
    }

    val intent = Intent()
    intent.setAction(Intent.ACTION_SEND)
    intent.putExtra(Intent.EXTRA_TEXT, desc)
    intent.setFlags(FLAG_ACTIVITY_NEW_TASK)
    intent.setType("text/plain")

    val share_intent = Intent.createChooser(intent, "Condividi")
    share_intent.setFlags(FLAG_ACTIVITY_NEW_TASK)
    activity.startActivity(share_intent)
}

/**
 * Any failure, such as no activity able to handle the intent, is logged and swallowed, so callers
 * get no signal.
 */
fun openBrowser(context: Context, uriString: String?) {
    try {
        val uri = Uri.parse(uriString)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Exception) {
        Log.e("Share", "openBrowser", e)
    }

}
