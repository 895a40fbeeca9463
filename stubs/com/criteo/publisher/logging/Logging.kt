// Stand-in for the Criteo publisher SDK's logger (com.criteo.publisher.logging.g) and its factory
// (h), as l0/d.kt uses them: h.b(class) gives a logger, g.a(message) logs to Logcat.
package com.criteo.publisher.logging

import android.util.Log

class g(private val tag: String) {
    fun a(message: String) {
        Log.d(tag, message)
    }
}

object h {
    fun b(type: Class<*>) = g(type.simpleName)
}
