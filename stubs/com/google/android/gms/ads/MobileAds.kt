// Stand-in for Google Mobile Ads 19 (com.google.android.gms.ads): MobileAds, AdListener, LoadAdError,
// AdSize. No ad server is reached: see doubleclick/PublisherAds.kt for the plain ads it shows.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: String)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Log.i("MobileAds", "initialize ${context.packageName}")
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete("ready") }
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError($code, $message)"
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
