/*
 * Combines header bids from the APS and Criteo SDKs with Google Ad Manager ads. A single
 * configured instance holds the ad settings. Each banner or interstitial request first gathers an
 * APS response, a Criteo bid and Krux audience data at the same time. It merges them into one
 * PublisherAdRequest and then loads the Google ad with it. configure must run before shared is
 * read. Ad unit ids come from settings.adUnitsID, keyed by AdUnitKey.value.
 */
package it.obvara.android.rmc.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.MRAIDPolicy
import com.criteo.publisher.Bid
import com.criteo.publisher.Criteo
import com.criteo.publisher.CriteoInitException
import com.criteo.publisher.model.AdSize
import com.criteo.publisher.model.AdUnit
import com.criteo.publisher.model.BannerAdUnit
import com.criteo.publisher.model.InterstitialAdUnit
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.mediaset.lab.sdk.Optional
import it.mediaset.lab.sdk.RTILabKruxInfo
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.radiomodule.firebase.AdUnitKey
import it.mediaset.radiomodule.firebase.AdvSettings

import java.util.concurrent.TimeUnit

/**
 * The constructor runs all three SDK initialisations. It is private, so instances only come from
 * configure, and it can throw CriteoInitException from the Criteo setup.
 */
class AdvProvider @Throws(CriteoInitException::class) private constructor(application: Application, private val settings: AdvSettings) {

    companion object {

        private var _instance: AdvProvider? = null

        /**
         * Each call builds a new provider and replaces the previous one, running every SDK
         * initialisation again. If the constructor throws, _instance keeps its old value.
         */
        @Throws(CriteoInitException::class)
        fun configure(application: Application, settings: AdvSettings) {
            _instance = AdvProvider(application, settings)
        }

        /**
         * Logs an error and returns null, rather than throwing, when configure has not run, so
         * callers must handle null.
         */
        val shared: AdvProvider? get() {
            return if (_instance != null) {
                _instance
            } else {
                Log.e("AdvProvider", "AdvProvider not configured. Use 'configure' before usage")
                null
            }
        }
    }

    /**
     * Reported to the interstitial caller: Showed when the ad opens, Dismissed when it closes, and
     * Error for a missing ad unit, a failed bid step or a failed load.
     */
    enum class InterstitialShowEvent {
        Showed,
        Dismissed,
        Error
    }

    init {
        // init Google
        MobileAds.initialize(application) { status -> print(status) }

        // init Criteo
        val adUnits = mutableListOf<AdUnit>()
        // Registers both a 300x250 banner unit and an interstitial unit for every configured id,
        // so three ids give six Criteo ad units.
        settings.adUnitsID.forEach { entry ->
            adUnits.add(BannerAdUnit(entry.value, AdSize(300, 250)))
            adUnits.add(InterstitialAdUnit(entry.value))
        }
        Criteo.Builder(application, settings.criteoPublisherID)
                .adUnits(adUnits)
                .debugLogsEnabled(true)
                .init()

        // init APS
        AdRegistration.getInstance(settings.APSappKey, application)
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
        AdRegistration.enableTesting(settings.APStestMode)
    }

    fun requestInterstitial(activity: Activity, adUnitKey: AdUnitKey, pageUrl: String?, showEventCallback: ((InterstitialShowEvent) -> Unit)?) {
        // adUnitsID maps the key's value to the ad unit id; null means the key is not configured,
        // which reports Error straight away.
        val adUnitID = settings.adUnitsID[adUnitKey.value]

        if (adUnitID != null) {
            val CriteoAdUnit = InterstitialAdUnit(adUnitID)
            val dtbAdSize = DTBAdSize.DTBInterstitialAdSize(settings.APSinterstitialUUID)

            // Interstitials wait up to settings.interstitialLoadTimeout ms for the merged request.
            // A timeout or an error in any step goes to the error branch, which reports Error and
            // loads no ad.
            createAdRequest(activity, dtbAdSize, CriteoAdUnit, pageUrl, settings.interstitialLoadTimeout)
                    .subscribe({ request ->
                        val interstitial = PublisherInterstitialAd(activity)
                        interstitial.adUnitId = adUnitID

                        interstitial.adListener = object: AdListener() {
                            override fun onAdLoaded() {
                                // The ad is shown as soon as it loads, so it appears in the
                                // activity right after bidding and loading finish.
                                interstitial.show()
                            }

                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                showEventCallback?.invoke(InterstitialShowEvent.Error)
                            }

                            override fun onAdOpened() {
                                showEventCallback?.invoke(InterstitialShowEvent.Showed)
                            }

                            override fun onAdClosed() {
                                showEventCallback?.invoke(InterstitialShowEvent.Dismissed)
                            }
                        }

                        interstitial.loadAd(request)
                    }, {
                        showEventCallback?.invoke(InterstitialShowEvent.Error)
                        Log.e("AdvProvider", "createAdRequest", it)
                    })
        } else {
            showEventCallback?.invoke(InterstitialShowEvent.Error)
        }
    }

    /**
     * Returns the view at once, before any ad loads. The ad is loaded into it later, when the
     * merged request is ready. That never happens if the id is missing, if the request is not
     * ready within 5000 ms, or if a step fails.
     */
    fun requestBanner(context: Context, adUnitKey: AdUnitKey, pageUrl: String?): PublisherAdView {
        val adUnitID = settings.adUnitsID[adUnitKey.value]

        val view = PublisherAdView(context)
        view.setAdSizes(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE)
        view.adUnitId = adUnitID

        if (adUnitID != null) {
            val CriteoAdUnit = BannerAdUnit(adUnitID, AdSize(300, 250))
            val dtbAdSize = DTBAdSize(300, 250, settings.APSrectangleUUID)

            createAdRequest(context, dtbAdSize, CriteoAdUnit, pageUrl, 5000L)
                    .subscribe({ request ->
                        view.loadAd(request)
                    }, {
                        Log.e("AdvProvider", "createAdRequest", it)
                    })
        }

        return view
    }

    /**
     * Criteo delivers its bid through a callback, and the bid may be null. Wrapping it as an
     * Optional means that no bid still succeeds and does not stop the zip.
     */
    private fun wrapCriteo(adUnit: AdUnit) : Single<Optional<Bid>> {
        return Single.create { emitter ->
            Criteo.getInstance().loadBid(adUnit) { bid ->
                emitter.onSuccess(Optional.ofNullable(bid))
            }
        }
    }

    /**
     * An APS failure becomes an empty Optional rather than an error, so one bidder failing still
     * lets the request go ahead with the others.
     */
    private fun wrapDTB(dtbAdRequest: DTBAdRequest) : Single<Optional<DTBAdResponse>> {
        return Single.create { emitter ->
            dtbAdRequest.loadAd(object: DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    emitter.onSuccess(Optional.empty())
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    emitter.onSuccess(Optional.of(dtbAdResponse))
                }
            })
        }
    }

    private fun createAdRequest(context: Context, dtbAdSize: DTBAdSize, criteoAdUnit: AdUnit, pageUrl: String?, timeout: Long) : Single<PublisherAdRequest> {
        // With no page URL, a fixed fallback URL is still sent to Google as the content URL. APS
        // gets contentURL only when a real page URL was given.
        val contenturl = pageUrl ?: "www.radio-site.example/"
        val dtbAdRequest = DTBAdRequest(context)

        dtbAdRequest.setSizes(dtbAdSize)

        if (pageUrl != null) {
            dtbAdRequest.putCustomTarget("contentURL", contenturl)
        }

        // zip emits only after all three sources have emitted, so the slowest one sets the delay,
        // capped by the timeout. Krux info is cut to its first item, and an error or an empty
        // stream becomes an empty Optional.
        return Single.zip(
                wrapDTB(dtbAdRequest),
                wrapCriteo(criteoAdUnit),
                RTILabSDK.getRTILabContext().kruxInfo()
                        .map { Optional.of(it) }
                        .firstOrError()
                        .onErrorReturnItem(Optional.empty())
        ) { dtbResponse: Optional<DTBAdResponse>, criteoBid: Optional<Bid>, rtiCondataKruxInfo: Optional<RTILabKruxInfo> ->
            Triple(dtbResponse, criteoBid, rtiCondataKruxInfo)

        }.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .map {
            val dtbResponse = it.first
            val criteoBid = it.second
            val rtiCondataKruxInfo = it.third

            // merge Amazon, Google, Criteo
            val builder = if (dtbResponse.isPresent)
                          { DTBAdUtil.createPublisherAdRequestBuilder(dtbResponse.get()) } else
                          { PublisherAdRequest.Builder() }

            // The builder starts from the APS response when there is one, otherwise from a plain
            // builder. The Criteo bid is then added on top.
            if (criteoBid.isPresent) {
                Criteo.getInstance().enrichAdObjectWithBid(builder, criteoBid.get())
            }

            builder.setContentUrl(contenturl)

            if (rtiCondataKruxInfo.isPresent) {
                // Segments are sent as one comma-joined ksg value, so [a, b] becomes "a,b". kuid
                // is added only when it is non-empty.
                if (rtiCondataKruxInfo.get().segments().isNotEmpty()) {
                    builder.addCustomTargeting("ksg", rtiCondataKruxInfo.get().segments().joinToString(","))
                }
                if (!TextUtils.isEmpty(rtiCondataKruxInfo.get().kuid())) {
                    builder.addCustomTargeting("kuid", rtiCondataKruxInfo.get().kuid())
                }
            }

            builder.build()
        }.timeout(timeout, TimeUnit.MILLISECONDS)
    }
}
