// Stand-in for Google Mobile Ads 19 (com.google.android.gms.ads.doubleclick): PublisherAdRequest,
// PublisherAdView, PublisherInterstitialAd. An ad with an ad unit loads on the main looper as a plain
// box labelled "Pubblicità"; the interstitial is a plain full-screen dialog with a close button.
// A request keeps its custom targeting and content URL readable; a banner keeps its last request.
package com.google.android.gms.ads.doubleclick

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

class PublisherAdRequest private constructor(val customTargeting: Map<String, String>, val contentUrl: String?) {
    class Builder {
        private val targeting = LinkedHashMap<String, String>()
        private var contentUrl: String? = null
        fun setContentUrl(url: String) = apply { contentUrl = url }
        fun addCustomTargeting(key: String, value: String) = apply { targeting[key] = value }
        fun build() = PublisherAdRequest(LinkedHashMap(targeting), contentUrl)
    }
}

/** Posts the outcome of a load on the main looper: loaded when an ad unit is set, else failed. */
private fun load(adUnitId: String?, listener: () -> AdListener?, loaded: () -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isNullOrEmpty()) {
            listener()?.onAdFailedToLoad(LoadAdError(1, "no ad unit id"))
        } else {
            loaded()
            listener()?.onAdLoaded()
        }
    }
}

class PublisherAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var request: PublisherAdRequest? = null
        private set
    private var size = AdSize.MEDIUM_RECTANGLE

    fun setAdSizes(vararg sizes: AdSize) {
        size = sizes[0]
    }

    fun loadAd(request: PublisherAdRequest) {
        this.request = request
        load(adUnitId, { adListener }) {
            removeAllViews()
            val density = resources.displayMetrics.density
            addView(TextView(context).apply {
                text = "Pubblicità ${size.width}x${size.height}"
                gravity = Gravity.CENTER
                setBackgroundColor(Color.LTGRAY)
            }, LayoutParams((size.width * density).toInt(), (size.height * density).toInt()))
        }
    }
}

class PublisherInterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: PublisherAdRequest) {
        load(adUnitId, { adListener }) {}
    }

    fun show() {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.DKGRAY)
            addView(TextView(context).apply { text = "Pubblicità"; setTextColor(Color.WHITE); textSize = 24f })
            addView(Button(context).apply { text = "Chiudi"; setOnClickListener { dialog.dismiss() } })
        })
        dialog.setOnShowListener { adListener?.onAdOpened() }
        dialog.setOnDismissListener { adListener?.onAdClosed() }
        dialog.show()
    }
}
