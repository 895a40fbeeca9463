// Stand-in for the Criteo publisher SDK's ad units (com.criteo.publisher.model): AdSize, AdUnit,
// BannerAdUnit, InterstitialAdUnit.
package com.criteo.publisher.model

class AdSize(val width: Int, val height: Int)

abstract class AdUnit(val adUnitId: String)

class BannerAdUnit(adUnitId: String, val size: AdSize) : AdUnit(adUnitId)

class InterstitialAdUnit(adUnitId: String) : AdUnit(adUnitId)
