/*
 * Wraps a MediaBrowserCompat connection to a media service and republishes the session through
 * LiveData. The constructor builds the browser and calls connect(). When the connection is made,
 * connectionCallback creates a MediaControllerCompat from the session token and registers
 * controllerCallback. It then sends the controller's current state and metadata through that
 * callback, so observers see them at once. controllerCallback maps null updates to the companion's
 * empty values. A destroyed session takes the same path as a suspended connection. mediaController
 * is the state the callbacks share: it is set only in onConnected and cleared only in
 * onConnectionSuspended.
 */
package it.mediaset.radiomodule.service

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.lifecycle.MutableLiveData

/**
 * Connects to the media browser service at once. The LiveData values are never null: before the
 * first state and metadata, and after the session goes away, they hold an empty state (STATE_NONE)
 * and empty metadata. transportControls is null while not connected.
 */
class MediaSessionConnection(val context: Context, serviceComponent: ComponentName) {
    val isConnected = MutableLiveData(false)
    val playbackState = MutableLiveData(EMPTY_PLAYBACK_STATE)
    val nowPlaying = MutableLiveData(NOTHING_PLAYING)

    /**
     * transportControls reads this on each access, so it turns null as soon as the connection is
     * suspended or the session is destroyed.
     */
    private var mediaController: MediaControllerCompat? = null
    val transportControls: MediaControllerCompat.TransportControls?
        get() = mediaController?.transportControls

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.value = state ?: EMPTY_PLAYBACK_STATE
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.value = metadata ?: NOTHING_PLAYING
        }

        override fun onSessionDestroyed() {
            // Reusing the suspension path unregisters the callback, drops the controller and sets
            // isConnected to false.
            connectionCallback.onConnectionSuspended()
        }
    }

    private val connectionCallback: MediaBrowserCompat.ConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(controllerCallback)
                // Sends the controller's current values through the same callback, so the LiveData
                // hold them from connection onward rather than from the next change.
                controllerCallback.onPlaybackStateChanged(playbackState)
                controllerCallback.onMetadataChanged(metadata)
            }
            isConnected.value = true
        }

        override fun onConnectionSuspended() {
            // Unregistering before the reference is dropped stops the old controller from writing
            // into the LiveData.
            mediaController?.unregisterCallback(controllerCallback)
            mediaController = null
            isConnected.value = false
        }

        override fun onConnectionFailed() {
            // A failed attempt leaves mediaController as it was, which is null if it never
            // connected.
            isConnected.value = false
        }
    }

    /**
     * Declared after both callbacks, so connectionCallback is already initialised when passed
     * here. onConnected reads mediaBrowser.sessionToken, so it relies on this property being
     * assigned by the time the connection completes.
     */
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(context, serviceComponent, connectionCallback, null).apply { connect() }

    companion object {
        /**
         * STATE_NONE at position 0 with playback speed 0.
         */
        val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build()
        /**
         * Metadata holding only a media id entry, so observers get a real object instead of null.
         */
        val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "").build()
    }
}
