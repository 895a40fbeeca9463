// Stand-in for Firebase Crashlytics: keeps and logs what it is sent.
package com.google.firebase.crashlytics

import android.util.Log

import java.util.Collections

class FirebaseCrashlytics private constructor() {
    var collectionEnabled = false
        private set
    val recorded: MutableList<Throwable> = Collections.synchronizedList(ArrayList())

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i("FirebaseCrashlytics", "collection enabled: $enabled")
    }

    fun recordException(throwable: Throwable) {
        recorded.add(throwable)
        Log.w("FirebaseCrashlytics", "recordException", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
