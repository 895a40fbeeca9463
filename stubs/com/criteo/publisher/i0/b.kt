// Stand-in for the Criteo publisher SDK's interstitial log messages (com.criteo.publisher.i0.b), as
// l0/d.kt uses them: b(..) when an interstitial loaded, a(..) when it failed to.
package com.criteo.publisher.i0

import com.criteo.publisher.CriteoInterstitial

object b {
    fun a(interstitial: CriteoInterstitial) = "Interstitial $interstitial failed to load"
    fun b(interstitial: CriteoInterstitial) = "Interstitial $interstitial loaded"
}
