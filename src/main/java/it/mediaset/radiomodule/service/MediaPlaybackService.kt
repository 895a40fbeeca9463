/*
 * Media browser service that owns the player and the media session. A play request resolves
 * metadata through the music source on the io scheduler and has the app decorate the URL. Then, on
 * the main thread, it sets the media item and starts the player. Player events become session
 * playback states, and those drive the notification and the foreground status. Long-lived
 * subscriptions share one CompositeDisposable disposed on destroy; the pending play request is
 * kept apart so that a new request can cancel it.
 */
package it.mediaset.radiomodule.service

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.mediaset.radiomodule.application.MediasetRadioMusicSource
import it.mediaset.radiomodule.application.RadioApplication

import java.util.concurrent.TimeUnit

/**
 * Plays what the app's music source resolves for a media id, through an ExoPlayer, behind a media
 * session. The stream URL is decorated by the app before it is played; play, stop and the stream's
 * metadata are reported to the app. While playing the service is in the foreground with the app's
 * media notification. It stops playback when the sleep time set in the app runs out.
 */
class MediaPlaybackService : MediaBrowserServiceCompat() {
    private val app get() = application as RadioApplication

    lateinit var player: ExoPlayer
    lateinit var session: MediaSessionCompat
    private val subscriptions = CompositeDisposable()
    /**
     * The one play request in flight; it is disposed when another starts, so only the latest media
     * id plays.
     */
    private var loading: Disposable? = null
    /**
     * The decorated URL of the current item, passed to the app whenever playback starts.
     */
    private var url: String? = null
    /**
     * Tracks whether startForeground is in effect, so updateNotification neither starts nor stops
     * the foreground twice.
     */
    private var foreground = false
    /**
     * The last metadata given to the session, kept so the duration and the stream title can be
     * added to it.
     */
    private var nowPlaying: MediaMetadataCompat? = null

    override fun onCreate() {
        super.onCreate()
        app.notificationBuilder.createChannel()

        // Passing true makes the player manage audio focus; it also pauses when output becomes
        // noisy, such as headphones being unplugged.
        player = ExoPlayer.Builder(this)
                .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build()
        player.addListener(playerListener)

        session = MediaSessionCompat(this, TAG)
        session.setCallback(sessionCallback)
        session.setSessionActivity(app.pendingIntentForMainActivity(this))
        // Starts at STATE_NONE with the supported actions, so controllers know what they may send
        // before anything plays.
        session.setPlaybackState(PlaybackStateCompat.Builder().setActions(ACTIONS).setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build())
        // Publishing the token lets browser clients connect to the session.
        sessionToken = session.sessionToken

        // A new sleep time starts over; 0 turns it off.
        subscriptions.add(app.sleepTime.asObservable()
                .switchMap { minutes -> if (minutes > RadioApplication.SLEEP_TIME_OFF) Observable.timer(minutes, TimeUnit.MINUTES, AndroidSchedulers.mainThread()) else Observable.never() }
                .subscribe { sessionCallback.onStop() })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media button intents go to the session callback; other start intents do nothing here.
        MediaButtonReceiver.handleIntent(session, intent)
        // Not restarted by the system after being killed; playback has to be requested again.
        return START_NOT_STICKY
    }

    /**
     * Every client gets the same root, whatever its package.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot(MediasetRadioMusicSource.ROOT, null)

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        // detach lets the result be sent later from the subscription; an error sends null.
        result.detach()
        subscriptions.add(app.musicSource.children(parentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result.sendResult(it) }, { result.sendResult(null) }))
    }

    override fun onDestroy() {
        // Disposing first stops callbacks from reaching the session and player, which are released
        // next.
        subscriptions.dispose()
        loading?.dispose()
        session.isActive = false
        session.release()
        player.release()
        super.onDestroy()
    }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            // Cancels any earlier request, so a slow lookup cannot replace a newer choice.
            loading?.dispose()
            // decorating the URL waits for the app's consent data: not on the main thread
            loading = app.musicSource.metadata(mediaId)
                    .map { it to app.obleNoDecorateUrl(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ (metadata, url) -> play(metadata, url) }, { e ->
                        Log.w(TAG, "cannot play $mediaId", e)
                        // A failed lookup leaves the player untouched and only reports STATE_ERROR
                        // with the error text.
                        session.setPlaybackState(PlaybackStateCompat.Builder().setActions(ACTIONS)
                                .setState(PlaybackStateCompat.STATE_ERROR, 0, 0f)
                                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, e.toString()).build())
                    })
        }

        override fun onPlay() {
            // With no media item set, play does nothing, for example a play button pressed before
            // any media id.
            if (player.mediaItemCount == 0) return
            // After a stop or an error the player is idle and must be prepared again before
            // playing.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
            app.obleNoOnPlay(url)
        }

        override fun onPause() {
            player.pause()
            // Pause and stop are both reported to the app as a stop.
            app.obleNoOnStop()
        }

        override fun onStop() {
            // stop keeps the media item, so a later onPlay prepares and resumes the same stream.
            player.stop()
            app.obleNoOnStop()
        }

        override fun onSeekTo(pos: Long) {
            player.seekTo(pos)
        }
    }

    private fun play(metadata: MediaMetadataCompat, url: String?) {
        // Stored before onPlay, which hands it to the app.
        this.url = url
        setMetadata(metadata)
        session.isActive = true
        // mediaId is not null, because item always sets METADATA_KEY_MEDIA_ID.
        player.setMediaItem(MediaItem.Builder().setMediaId(metadata.description.mediaId!!).setUri(url).build())
        // Goes through the callback, so the start is reported to the app just like a user's play.
        sessionCallback.onPlay()
    }

    private fun setMetadata(metadata: MediaMetadataCompat) {
        nowPlaying = metadata
        session.setMetadata(metadata)
    }

    private val playerListener = object : Player.Listener {
        override fun onEvents(p: Player, events: Player.Events) {
            // Only finite durations are added; a live stream reports TIME_UNSET and gets no
            // duration.
            if (events.contains(Player.EVENT_TIMELINE_CHANGED) && player.duration != C.TIME_UNSET)
                nowPlaying?.let { setMetadata(MediaMetadataCompat.Builder(it).putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration).build()) }
            // Any change to state, position or error republishes the session state, which also
            // updates the notification.
            if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED,
                            Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_PLAYER_ERROR))
                publishState()
        }

        /** The stream's title ("Artist - Title") becomes the subtitle of what is playing. */
        override fun onMetadata(metadata: Metadata) {
            app.updateMetadata(metadata)
            app.obleNoOnMetadata(metadata)
            // Each IcyInfo entry with a title replaces the subtitle; when several carry one, the
            // last wins.
            for (i in 0 until metadata.length()) {
                val title = (metadata.get(i) as? IcyInfo)?.title
                if (!title.isNullOrEmpty())
                    nowPlaying?.let { setMetadata(MediaMetadataCompat.Builder(it).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, title).build()) }
            }
            // Refreshed only while in the foreground; a paused notification keeps its old
            // subtitle.
            if (foreground) updateNotification(sessionState())
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.w(TAG, "player error ${error.errorCodeName}", error)
        }
    }

    private fun sessionState(): Int {
        // A player error takes precedence over the playback state.
        if (player.playerError != null) return PlaybackStateCompat.STATE_ERROR
        // For an idle player, no item gives NONE and an item gives STOPPED.
        return when (player.playbackState) {
            // Buffering while not set to play counts as paused.
            Player.STATE_BUFFERING -> if (player.playWhenReady) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED
            Player.STATE_READY -> if (player.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> if (player.mediaItemCount == 0) PlaybackStateCompat.STATE_NONE else PlaybackStateCompat.STATE_STOPPED
        }
    }

    private fun publishState() {
        val state = sessionState()
        // Speed is 0 unless playing, so controllers do not advance the position while paused or
        // buffering; the elapsed-realtime timestamp anchors the reported position.
        val b = PlaybackStateCompat.Builder().setActions(ACTIONS)
                .setState(state, player.currentPosition, if (state == PlaybackStateCompat.STATE_PLAYING) player.playbackParameters.speed else 0f, SystemClock.elapsedRealtime())
                .setBufferedPosition(player.bufferedPosition)
        player.playerError?.let { b.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, it.errorCodeName) }
        session.setPlaybackState(b.build())
        // Every published state also drives the notification.
        updateNotification(state)
    }

    /**
     * Playing or buffering: foreground with the notification. Paused: the notification stays and
     * can be swiped away. Stopped or failed: the notification goes and the service may stop.
     */
    private fun updateNotification(state: Int) {
        val notifications = NotificationManagerCompat.from(this)
        // Buffering counts as active, so the service stays in the foreground while a stream loads.
        val active = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING
        if (active || state == PlaybackStateCompat.STATE_PAUSED) {
            val n = app.notificationBuilder.build(session, active, app.pendingIntentForMainActivity(this))
            if (active && !foreground) {
                // startForegroundService makes the service a started one that outlives unbinding;
                // startForeground has to follow right away.
                ContextCompat.startForegroundService(this, Intent(this, MediaPlaybackService::class.java))
                startForeground(RadioApplication.NOTIFICATION_PLAYER_ID, n)
                foreground = true
                // startForeground already shows the notification, so no separate notify is needed.
                return
            }
            if (!active && foreground) {
                // DETACH leaves the notification on screen but no longer tied to the service, so
                // it can be swiped away.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
                foreground = false
            }
            notifications.notify(RadioApplication.NOTIFICATION_PLAYER_ID, n)
        } else if (state != PlaybackStateCompat.STATE_NONE) {
            // Stopped, ended or failed states come here; STATE_NONE does not, so a service with
            // nothing loaded is not stopped. REMOVE drops the notification along with the
            // foreground.
            if (foreground) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            foreground = false
            notifications.cancel(RadioApplication.NOTIFICATION_PLAYER_ID)
            // stopSelf ends the started state; a bound browser keeps the service alive until it
            // unbinds.
            stopSelf()
        }
    }

    companion object {
        const val TAG = "MediaPlaybackService"
        /**
         * Advertised with every state, so controllers offer play, pause, stop, seek and play by
         * media id.
         */
        const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
    }
}
