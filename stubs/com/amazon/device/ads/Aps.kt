// Stand-in for Amazon APS (com.amazon.device.ads): AdRegistration, MRAIDPolicy, DTBAdSize,
// DTBAdRequest, DTBAdCallback, DTBAdResponse, AdError, DTBAdUtil. No bid server is reached: a request
// fails (no bid) unless DTBAdRequest.bids holds targeting for one of its slot UUIDs.
package com.amazon.device.ads

import android.content.Context
import com.google.android.gms.ads.doubleclick.PublisherAdRequest

enum class MRAIDPolicy { CUSTOM }

object AdRegistration {
    var appKey: String? = null
    var mraidVersions = emptyArray<String>()
    var mraidPolicy: MRAIDPolicy? = null
    var testing = false

    @JvmStatic fun getInstance(appKey: String, context: Context) = apply { this.appKey = appKey }
    @JvmStatic fun setMRAIDSupportedVersions(versions: Array<String>) { mraidVersions = versions }
    @JvmStatic fun setMRAIDPolicy(policy: MRAIDPolicy) { mraidPolicy = policy }
    @JvmStatic fun enableTesting(enabled: Boolean) { testing = enabled }
}

open class DTBAdSize(val width: Int, val height: Int, val slotUUID: String) {
    class DTBInterstitialAdSize(slotUUID: String) : DTBAdSize(0, 0, slotUUID)
}

class AdError(val message: String)

class DTBAdResponse(val targeting: Map<String, String>)

interface DTBAdCallback {
    fun onFailure(adError: AdError)
    fun onSuccess(dtbAdResponse: DTBAdResponse)
}

class DTBAdRequest(context: Context) {
    private var sizes = listOf<DTBAdSize>()
    private val customTargets = HashMap<String, String>()

    fun setSizes(vararg sizes: DTBAdSize) { this.sizes = sizes.toList() }
    fun putCustomTarget(key: String, value: String) { customTargets[key] = value }

    fun loadAd(callback: DTBAdCallback) {
        val targeting = sizes.firstNotNullOfOrNull { bids[it.slotUUID] }
        if (targeting != null) callback.onSuccess(DTBAdResponse(targeting)) else callback.onFailure(AdError("no bid"))
    }

    companion object {
        /** Slot UUID to the targeting of its bid; empty, so no request gets a bid unless set. */
        @JvmField val bids = HashMap<String, Map<String, String>>()
    }
}

object DTBAdUtil {
    @JvmStatic
    fun createPublisherAdRequestBuilder(response: DTBAdResponse) = PublisherAdRequest.Builder().apply {
        response.targeting.forEach { (key, value) -> addCustomTargeting(key, value) }
    }
}
