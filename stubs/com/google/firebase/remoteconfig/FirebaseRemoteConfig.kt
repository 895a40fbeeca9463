// Stand-in for Firebase Remote Config: fetchAndActivate reads the values from the stand-in server
// (stubs/data/remote_config.json, {"entries": {key: value}}); a failed fetch fails the Task.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.JsonObject

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.IOException
import java.util.concurrent.TimeUnit

class FirebaseRemoteConfigSettings {
    class Builder {
        /** The stand-in keeps no fetched values between fetches: each fetch reaches the server, as with 0. */
        var minimumFetchIntervalInSeconds: Long = 0

        fun build() = FirebaseRemoteConfigSettings()
    }
}

class FirebaseRemoteConfig {
    @Volatile
    private var values: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        return Task<Void>().apply { complete(null, null) }
    }

    fun fetchAndActivate(): Task<Boolean> {
        val task = Task<Boolean>()
        Thread {
            try {
                val client = OkHttpClient.Builder().callTimeout(FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
                client.newCall(Request.Builder().url(FETCH_URL).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("fetch: HTTP ${response.code()}")
                    val entries = Gson().fromJson(response.body()!!.string(), JsonObject::class.java).getAsJsonObject("entries")
                    values = entries.entrySet().associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else v.toString() }
                }
                task.complete(true, null)
            } catch (e: Exception) {
                task.complete(false, e)
            }
        }.start()
        return task
    }

    /** Values that win over the fetched ones: a test turns a remote switch with it. */
    val overrides = HashMap<String, String>()

    /** "" for a key that has no value, as Firebase does. */
    fun getString(key: String): String = overrides[key] ?: values[key] ?: ""

    companion object {
        /** Firebase's default fetch timeout. */
        const val FETCH_TIMEOUT_SECONDS = 60L
        const val FETCH_URL = "https://firebaseremoteconfig.googleapis.com/v1/projects/stazione/namespaces/firebase:fetch"
    }
}
