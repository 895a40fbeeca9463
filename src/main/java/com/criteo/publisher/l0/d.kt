/*
 * Turns an o code about an interstitial ad into calls on a listener held only through a Reference.
 * The public a(code) logs received or failed outcomes on the calling thread, then hands
 * runOnUiThreadExecutor a w task that reads the listener and, if it is still there, maps the code
 * to its callbacks. Codes outside the handled set produce no log line and no callback.
 */
package com.criteo.publisher.l0

import com.criteo.publisher.CriteoErrorCode
import com.criteo.publisher.CriteoInterstitial
import com.criteo.publisher.CriteoInterstitialAdListener
import com.criteo.publisher.d0.c
import com.criteo.publisher.i0.b
import com.criteo.publisher.logging.g
import com.criteo.publisher.logging.h
import com.criteo.publisher.o
import com.criteo.publisher.w
import java.lang.ref.Reference
import java.lang.ref.WeakReference

internal class d(
    private val interstitial: CriteoInterstitial,
    private val listenerRef: Reference<CriteoInterstitialAdListener>,
    private val runOnUiThreadExecutor: c
) {
    private val logger: g = h.b(javaClass)

    /**
     * Wraps the listener in a WeakReference, so this object does not keep it alive, and a null
     * listener simply gets no callbacks.
     */
    constructor(
        interstitial: CriteoInterstitial,
        interstitialAdListener: CriteoInterstitialAdListener?,
        runOnUiThreadExecutor: c
    ) : this(interstitial, WeakReference<CriteoInterstitialAdListener>(interstitialAdListener), runOnUiThreadExecutor)

    fun a(code: o) {
        a(logger, code)

        runOnUiThreadExecutor.a(object: w {
            override fun a() {
                // The listener is read when the task runs, not when it is queued, so a listener
                // collected in between is skipped.
                listenerRef.get()?.let { listener->
                    this@d.a(listener, code)
                }
            }
        })
    }

    private fun a(
        listener: CriteoInterstitialAdListener,
        code: o
    ) {
        when (code) {
            o.VALID -> listener.onAdReceived(interstitial)
            o.INVALID -> listener.onAdFailedToReceive(CriteoErrorCode.ERROR_CODE_NO_FILL)
            o.INVALID_CREATIVE -> listener.onAdFailedToReceive(CriteoErrorCode.ERROR_CODE_NETWORK_ERROR)
            o.OPEN -> listener.onAdOpened()
            o.CLOSE -> listener.onAdClosed()
            // A click reports onAdClicked and then onAdLeftApplication, in that order.
            o.CLICK -> {
                listener.onAdClicked()
                listener.onAdLeftApplication()
            }
	    else -> {}
        }
    }

    private fun a(logger: g, code: o) {
        when (code) {
            o.VALID -> logger.a(b.b(interstitial))
            o.INVALID, o.INVALID_CREATIVE -> logger.a(b.a(interstitial))
	    else -> {}
        }
    }
}
