// Stand-in for the ObleNo audio-ad SDK (com.obleno.sdk, not served): OblenoSDK, OblenoSDKConfig,
// OblenoSDKServer, MetadataItem. Nothing is sent anywhere: what the SDK is told is kept in `events`
// and logged, and decorateURL adds its own marker parameter to the stream URL.
package com.obleno.sdk

import android.content.Context
import android.net.Uri
import android.util.Log
import com.obleno.sdk.debug.LoggingBehavior

class OblenoSDKConfig {
    enum class GDPRConsent { NOT_ASKED, GRANTED, DENIED }

    var gdprConsentValue = GDPRConsent.NOT_ASKED
}

class OblenoSDKServer(val protocol: ServerProtocol, val host: String) {
    enum class ServerProtocol { HTTP, HTTPS }

    companion object {
        fun createOblenoServer(protocol: ServerProtocol, host: String) = OblenoSDKServer(protocol, host)
    }
}

data class MetadataItem(val key: String, val value: String?)

object OblenoSDK {
    const val MARKER = "obleno_pid"

    var gdprConsentValue = OblenoSDKConfig.GDPRConsent.NOT_ASKED
        set(value) { field = value; log("consent $value") }
    val loggingBehaviors = LinkedHashSet<LoggingBehavior>()
    val events = ArrayList<String>()
    private var playerId: String? = null

    fun addLoggingBehavior(behavior: LoggingBehavior) { loggingBehaviors.add(behavior) }

    fun isInitialized() = playerId != null

    fun init(context: Context, installationId: String, playerId: String, server: OblenoSDKServer, config: OblenoSDKConfig) {
        this.playerId = playerId
        gdprConsentValue = config.gdprConsentValue
        log("init $installationId $playerId ${server.protocol}://${server.host}")
    }

    fun onPlay(url: String?) = log("play $url")

    fun onStop() = log("stop")

    fun onMetadata(items: ArrayList<MetadataItem>) = log("metadata $items")

    fun decorateURL(url: String): String = Uri.parse(url).buildUpon().appendQueryParameter(MARKER, playerId).build().toString()

    private fun log(event: String) {
        events.add(event)
        if (LoggingBehavior.INFORMATIONAL in loggingBehaviors) Log.i("OblenoSDK", event)
    }
}
