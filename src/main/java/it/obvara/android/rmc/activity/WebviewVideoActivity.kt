package it.obvara.android.rmc.activity

/**
 * Shared key string; readers must use the same value.
 */
val VIDEO_URI = "video_url"
