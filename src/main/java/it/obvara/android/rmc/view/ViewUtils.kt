package it.obvara.android.rmc.view

import android.text.Html
import android.view.View
import androidx.cardview.widget.CardView

fun View.setVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun View.setGone(gone: Boolean) = setVisibleOrGone(!gone)

fun View.isVisible() = visibility == View.VISIBLE

// The two-argument forms have the extensions' JVM signatures, hence their own JVM names.
@JvmName("setVisibleOrGoneOf")
fun setVisibleOrGone(view: View, visible: Boolean) = view.setVisibleOrGone(visible)

@JvmName("setVisibleOrInvisibleOf")
fun setVisibleOrInvisible(view: View, visible: Boolean) = view.setVisibleOrInvisible(visible)

@JvmName("setGoneOf")
fun setGone(view: View, gone: Boolean) = view.setGone(gone)

/**
 * A highlighted card (the item now playing) stands above the others.
 */
fun setElevated(card: CardView, elevated: Boolean) {
    card.cardElevation = card.resources.displayMetrics.density * if (elevated) 8 else 2
}

/**
 * Texts from the station API may carry HTML entities (&amp;, &#039;...): they are shown as the
 * characters they stand for.
 */
fun String.escapeChars(): String = Html.fromHtml(this).toString()
