package it.obvara.android.rmc.application

/**
 * Storage key for showFirstInterstitial. Renaming it loses values already saved.
 */
const val PREFERENCE_SHOW_INTERSTITIAL = "showFirstInterstitial"
