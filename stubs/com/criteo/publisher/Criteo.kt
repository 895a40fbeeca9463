// Stand-in for the Criteo publisher SDK (com.criteo.publisher): Criteo and its Builder, Bid,
// BidResponseListener, CriteoInitException, and the interstitial types and internals (o, w) that
// l0/d.kt names. No bid server is reached: loadBid answers no bid unless Criteo.bids holds
// targeting for the ad unit's id.
package com.criteo.publisher

import android.app.Application
import android.util.Log
import com.criteo.publisher.model.AdUnit
import com.google.android.gms.ads.doubleclick.PublisherAdRequest

class CriteoInitException : Exception()

class Bid(val targeting: Map<String, String>)

fun interface BidResponseListener {
    fun onResponse(bid: Bid?)
}

class Criteo private constructor() {

    class Builder(application: Application, private val publisherId: String) {
        private var adUnits = listOf<AdUnit>()
        private var debugLogs = false

        fun adUnits(adUnits: List<AdUnit>) = apply { this.adUnits = adUnits }
        fun debugLogsEnabled(enabled: Boolean) = apply { debugLogs = enabled }

        @Throws(CriteoInitException::class)
        fun init(): Criteo {
            if (debugLogs) Log.d("Criteo", "init $publisherId with ${adUnits.size} ad units")
            return Criteo().also { instance = it }
        }
    }

    fun loadBid(adUnit: AdUnit, listener: BidResponseListener) {
        listener.onResponse(bids[adUnit.adUnitId]?.let { Bid(it) })
    }

    fun enrichAdObjectWithBid(adObject: Any, bid: Bid?) {
        if (adObject is PublisherAdRequest.Builder) bid?.targeting?.forEach { (key, value) -> adObject.addCustomTargeting(key, value) }
    }

    companion object {
        private var instance: Criteo? = null

        /** Ad unit id to the targeting of its bid; empty, so no ad unit gets a bid unless set. */
        @JvmField val bids = HashMap<String, Map<String, String>>()

        @JvmStatic fun getInstance() = instance!!
    }
}

class CriteoInterstitial

enum class CriteoErrorCode { ERROR_CODE_NO_FILL, ERROR_CODE_NETWORK_ERROR }

interface CriteoInterstitialAdListener {
    fun onAdReceived(interstitial: CriteoInterstitial)
    fun onAdFailedToReceive(code: CriteoErrorCode)
    fun onAdOpened()
    fun onAdClosed()
    fun onAdClicked()
    fun onAdLeftApplication()
}

/** The codes l0/d.kt turns into interstitial listener calls. */
enum class o { VALID, INVALID, INVALID_CREATIVE, OPEN, CLOSE, CLICK }

/** A task l0/d.kt hands to d0.c to run on the UI thread. */
interface w {
    fun a()
}
