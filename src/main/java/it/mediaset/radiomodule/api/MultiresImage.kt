/*
 * Serializable set of three optional image resolutions. get ignores context and returns high.
 */
package it.mediaset.radiomodule.api

import android.content.Context

import java.io.Serializable

data class MultiresImage(val low : String? = null, val mid: String? = null, val high: String? = null) : Serializable {
    fun get(context: Context?) = high
}
