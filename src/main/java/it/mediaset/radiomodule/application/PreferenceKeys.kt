/*
 * Top-level compile-time string constants give each key one shared spelling, so callers never
 * repeat the literals.
 */
package it.mediaset.radiomodule.application

/**
 * Each value is the literal key text, so editing one makes lookups miss anything recorded under
 * the old string.
 */
const val PREFERENCE_CONFIG = "configJson"
const val PREFERENCE_NOTIFICATION_TOKEN = "notification_token"
const val PREFERENCE_NOTIFICATION_TOKEN_IS_SYNC = "notification_token_is_sync"
const val PREFERENCE_PALINSESTO = "palinsesto"
const val PREFERENCE_FAVOURITES = "favourites"
const val PREFERENCE_AUTOPLAY = "autoplay"
const val PREFERENCE_SLEEP_TIME = "sleep_time"
const val PREFERENCE_ALARMS = "alarms"
const val PREFERENCE_ALERTS_FOR_PROGRAMS = "alerts_for_programs"
const val PREFERENCE_ALERTS_FOR_SONGS = "alerts_for_songs"
