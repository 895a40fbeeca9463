/*
 * Gives the first text.length characters of a SpannableString a background color, one span per
 * character, and returns the same instance it changed. The text must not be longer than the
 * spannable, or setSpan throws.
 */
package it.obvara.android.rmc.view

import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.BackgroundColorSpan
import androidx.annotation.ColorInt

fun buildBackgroundColorSpan(spannableString: SpannableString, text: String, @ColorInt color: Int): SpannableString {
    val numChars = text.length
    if (numChars > 0) {
        for (i in 0 until numChars) {
            // Each span covers [i, i + 1), so "abc" gets three spans.
            spannableString.setSpan(BackgroundColorSpan(color), i, i + 1, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    return spannableString
}

fun buildBackgroundWithPaddingColorSpan(spannableString: SpannableString, text: String, @ColorInt color: Int): SpannableString {
    val numChars = text.length
    if (numChars > 0) {
        for (i in 0 until numChars) {
            spannableString.setSpan(PaddingBackgroundColorSpan(color, 20), i, i + 1, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    return spannableString
}
