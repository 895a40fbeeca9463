/*
 * A compact now-playing bar that chooses one of three layouts (live on-air programme, web radio,
 * or other timed content) from the media id in the current metadata, then fills texts, artwork and
 * a seek bar for it. While attached to a window it combines the application's metadata, programme
 * and latest-songs streams into update calls on the main thread. A one-second tick replays the
 * last stored playback state through updatePlaybackState, so the position text and seek bar
 * advance between real state changes. Clicks read the stored metadata and playback state, and
 * detaching clears every subscription.
 */
package it.obvara.android.rmc.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import it.obvara.android.rmc.R
import it.obvara.android.rmc.application.RMCRadioApplication
import it.obvara.android.rmc.navigation.NavigationManager
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.application.MusicId
import it.mediaset.radiomodule.application.RadioApplication

import java.util.concurrent.TimeUnit

import org.joda.time.Duration

/**
 * All three constructors funnel into the three-argument one, so inflation and listener wiring
 * happen once whichever the layout inflater calls.
 */
class NowPlayingWidget : FrameLayout {

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Kotlin runs the property initializers declared further down before this body, so the fields,
     * the lazy app and observableSeek are ready when the listeners and update below use them.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.widget_now_playing, this)

        findViewById<ImageView>(R.id.sectionMenuOpen).setOnClickListener { onClick(it) }
        findViewById<ImageView>(R.id.buttonPlayPause).setOnClickListener { onClick(it) }
        findViewById<ImageView>(R.id.imageSongArtwork).setOnClickListener {
            NavigationManager.that.goSection(app, R.id.navigation_player)
        }
        findViewById<TextView>(R.id.buttonDiretta).setOnClickListener {
            app.playOnAir()
            NavigationManager.that.goSection(app, R.id.navigation_player)
        }
        // Keeping the long title view selected lets a marquee ellipsize, if the layout sets one,
        // scroll without the view holding focus.
        findViewById<TextView>(R.id.textCurrentSongTitleDuration).isSelected = true

        // With no metadata, update falls back to a one-day duration, so the position and duration
        // show "-:--:--", seeking is disabled and the on-air layout appears with empty titles.
        update(null, null, null)
    }

    /**
     * Last values pushed in by update, updatePlaybackState and updateCurrentProgramma; onClick and
     * the per-second tick read them back.
     */
    var currentMetadataCompat: MediaMetadataCompat? = null
    var currentPlaybackStateCompat: PlaybackStateCompat? = null
    var currentProgramma: Programma? = null
    /**
     * Kept across updates, so metadata whose id cannot be parsed does not send the widget back to
     * the on-air layout once any valid id has been seen.
     */
    var lastValidMusicId: MusicId? = null

    /**
     * Called by the one-second tick; it does nothing until a first playback state has arrived.
     */
    private fun updateCurrentPosition() {
        val state = currentPlaybackStateCompat ?: return

        updatePlaybackState(state)
    }

    /**
     * Resolved on first use and then cached; it needs the view to have a context, which every
     * constructor supplies.
     */
    val app by lazy {
        context.applicationContext as RadioApplication
    }

    /**
     * Only an explicit false blocks clicks, so null lets them through; the default of false
     * ignores them until a caller enables them.
     */
    var enableClicks: Boolean? = false
    private fun onClick(sender: View) {
        if (enableClicks == false) return
        val playbackState = currentPlaybackStateCompat
        when (sender.id) {
            R.id.navigation_schedule, R.id.sectionMenuOpen -> {
                // The view id itself is passed as the section id, so the listener only needs the
                // view that was clicked.
                NavigationManager.that.goSection(context.applicationContext as RadioApplication, sender.id)
            }
            R.id.buttonPlayPause -> {
                // With no metadata there is nothing to pause or resume, so the tap is ignored.
                if (currentMetadataCompat == null) return
                // Playing pauses and paused resumes; every other state, including a null state,
                // stopped, buffering or error, restarts the live stream.
                when (playbackState?.state) {
                    PlaybackStateCompat.STATE_PLAYING -> {
                        app.pause()
                    }
                    PlaybackStateCompat.STATE_PAUSED -> {
                        app.play()
                    }
                    else -> {
                        app.playOnAir()
                    }
                }
            }
        }
    }

    /**
     * Live layout: header, artwork and progress are hidden, the programme name is shown as both
     * song title and programme title, and the left area opens the player.
     */
    private fun updateForOnAir(programma: Programma?, latestSongs: List<Song>?) {

        findViewById<View>(R.id.widgetSeparator).setVisibleOrGone(false)
        findViewById<LinearLayout>(R.id.viewGroupSmallHeader).setVisibleOrInvisible(false)

        findViewById<TextView>(R.id.buttonDiretta).setVisibleOrGone(false)
        findViewById<ImageView>(R.id.buttonPlayPause).setVisibleOrGone(true)
        findViewById<ImageView>(R.id.imageSongArtwork).setVisibleOrGone(false)
        findViewById<LinearLayout>(R.id.groupPositionDuration).setVisibleOrGone(false)
        findViewById<TextView>(R.id.textCurrentTransmissionType).setVisibleOrGone(true)
        findViewById<TextView>(R.id.textCurrentProgramTitle).setVisibleOrGone(true)
        findViewById<TextView>(R.id.textCurrentProgramSubtitle).setVisibleOrGone(false)
        findViewById<TextView>(R.id.textCurrentSongTitle).setVisibleOrGone(true)
        findViewById<TextView>(R.id.textCurrentSongSubtitle).setVisibleOrGone(true)
        findViewById<FrameLayout>(R.id.groupProgress).setVisibleOrGone(false)

        findViewById<LinearLayout>(R.id.leftContainer).setOnClickListener {
            NavigationManager.that.goSection(app, R.id.navigation_player)
        }

        findViewById<TextView>(R.id.textCurrentTransmissionType).text = "Diretta"

        val title = programma?.nome_programma ?: ""

        findViewById<TextView>(R.id.textCurrentSongTitle).apply {
            // Carriage returns and line feeds are removed without a space, so "Morning\nShow"
            // becomes "MorningShow".
            text = title.replace("(\\r|\\n)".toRegex(), "")
        }
        // Takes the first host only; a null programme, a missing list, an empty list or a null
        // name all give "".
        val conduttore = programma?.conduttori?.getOrNull(0)?.nome_conduttore ?: ""

        // A host name X gives "Con X"; a blank name gives an empty subtitle, and the subtitle view
        // is then hidden.
        val subtitle = when {
            conduttore.isNotBlank() -> "Con $conduttore"
            else -> ""
        }
        findViewById<TextView>(R.id.textCurrentSongSubtitle).apply {
            setVisibleOrGone(subtitle.isNotBlank())
            text = subtitle
        }

        findViewById<TextView>(R.id.textCurrentProgramTitle).apply {
            text = title
        }
    }

    /**
     * Web radio layout: the live button is shown to go back to the live stream, position and
     * progress are hidden, and the description's title and description text become programme title
     * and subtitle.
     */
    private fun updateForWebRadio(it: MediaMetadataCompat) {

        findViewById<View>(R.id.widgetSeparator).setVisibleOrGone(true)
        findViewById<LinearLayout>(R.id.viewGroupSmallHeader).setVisibleOrInvisible(true)

        findViewById<TextView>(R.id.buttonDiretta).setVisibleOrGone(true)
        findViewById<ImageView>(R.id.buttonPlayPause).setVisibleOrGone(true)
        findViewById<ImageView>(R.id.imageSongArtwork).setVisibleOrGone(false)
        findViewById<LinearLayout>(R.id.groupPositionDuration).setVisibleOrGone(false)
        findViewById<TextView>(R.id.textCurrentProgramTitle).setVisibleOrGone(true)
        findViewById<TextView>(R.id.textCurrentProgramSubtitle).setVisibleOrGone(true)
        findViewById<TextView>(R.id.textCurrentSongTitle).setVisibleOrGone(false)
        findViewById<TextView>(R.id.textCurrentSongSubtitle).setVisibleOrGone(false)
        findViewById<TextView>(R.id.textCurrentTransmissionType).setVisibleOrGone(false)
        findViewById<FrameLayout>(R.id.groupProgress).setVisibleOrGone(false)

        findViewById<TextView>(R.id.textCurrentProgramSubtitle).apply {
            text = it.description?.description
        }

        findViewById<TextView>(R.id.textCurrentProgramTitle).apply {
            text = it.description?.title
        }

        // The same view is reused across layout switches, so the navigation listener set by the
        // live layout must be removed here.
        findViewById<LinearLayout>(R.id.leftContainer).setOnClickListener(null)

        // Shows the placeholder while the icon loads, and keeps it if the icon uri is null.
        Glide.with(context)
            .load(it.description?.iconUri)
            .placeholder(R.drawable.placeholder_player)
            .into(findViewById<ImageView>(R.id.imageProgramArtwork))
    }

    /**
     * Layout for other timed content: like web radio, but it also shows position, duration and the
     * seek bar, and puts the description subtitle in the scrolling title view.
     */
    private fun updateForOther(it: MediaMetadataCompat) {

        findViewById<View>(R.id.widgetSeparator).setVisibleOrGone(true)
        findViewById<LinearLayout>(R.id.viewGroupSmallHeader).setVisibleOrInvisible(true)

        findViewById<TextView>(R.id.buttonDiretta).setVisibleOrGone(true)
        findViewById<ImageView>(R.id.buttonPlayPause).setVisibleOrGone(true)
        findViewById<ImageView>(R.id.imageSongArtwork).setVisibleOrGone(false)
        findViewById<LinearLayout>(R.id.groupPositionDuration).setVisibleOrGone(true)
        findViewById<TextView>(R.id.textCurrentProgramTitle).setVisibleOrGone(true)
        findViewById<TextView>(R.id.textCurrentProgramSubtitle).setVisibleOrGone(true)
        findViewById<TextView>(R.id.textCurrentSongTitle).setVisibleOrGone(false)
        findViewById<TextView>(R.id.textCurrentSongSubtitle).setVisibleOrGone(false)
        findViewById<TextView>(R.id.textCurrentTransmissionType).setVisibleOrGone(false)
        findViewById<FrameLayout>(R.id.groupProgress).setVisibleOrGone(true)

        findViewById<LinearLayout>(R.id.leftContainer).setOnClickListener(null)
        findViewById<TextView>(R.id.textCurrentSongTitleDuration).apply {
            text = it.description?.subtitle
        }

        findViewById<TextView>(R.id.textCurrentProgramTitle).apply {
            text = it.description?.title
        }

        findViewById<TextView>(R.id.textCurrentProgramSubtitle).apply {
            text = it.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)
        }

        Glide.with(context)
            .load(it.description?.iconUri)
            .placeholder(R.drawable.placeholder_player)
            .into(findViewById<ImageView>(R.id.imageProgramArtwork))
    }

    /**
     * Stores the metadata, sets the duration text and seek bar range, then picks the layout from
     * the parsed media id.
     */
    private fun update(metadata: MediaMetadataCompat?, programma: Programma?, latestSongs: List<Song>?) {
        currentMetadataCompat = metadata
        // a duration of one day or more is treated as a live stream without a known length
        val duration = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: DateUtils.DAY_IN_MILLIS
        if (duration < DateUtils.DAY_IN_MILLIS) {
            val durationJoda = Duration(duration)
            // For 3,725,000 ms: standardHours 1, 62 % 60 = 2 minutes, 3,725 % 60 = 5 seconds, so
            // the text is "1:02:05".
            val text = String.format(
                "%1d:%02d:%02d",
                durationJoda.standardHours,
                durationJoda.standardMinutes % 60,
                durationJoda.standardSeconds % 60
            )
            findViewById<TextView>(R.id.textCurrentDuration).text = text
            findViewById<AppCompatSeekBar>(R.id.progressCurrent).isEnabled = true
        } else {
            findViewById<TextView>(R.id.textCurrentPosition).text = "-:--:--"
            findViewById<TextView>(R.id.textCurrentDuration).text = "-:--:--"
            findViewById<AppCompatSeekBar>(R.id.progressCurrent).isEnabled = false
        }
        // Set in both branches; a live stream gets a range of one day, 86,400,000 ms, which still
        // fits in an Int.
        findViewById<AppCompatSeekBar>(R.id.progressCurrent).max = duration.toInt()

        if (metadata != null) {
            // Only a non-null result replaces the remembered id.
            val musicId = MusicId.from(metadata.description?.mediaId)
            if (musicId != null) {
                lastValidMusicId = musicId
            }

            when {
                // Branch order matters: an on-air id wins over web radio, and any other parsed id
                // gets the timed-content layout.
                musicId?.isOnAir == true -> {
                    updateForOnAir(programma, latestSongs)
                }

                musicId?.isWebRadio == true -> {
                    updateForWebRadio(metadata)
                }

                musicId != null -> {
                    updateForOther(metadata)
                }

                // Metadata without a parseable id shows the live layout only if no valid id was
                // ever seen; otherwise no branch matches and the previous layout stays.
                lastValidMusicId == null -> {
                    updateForOnAir(programma, latestSongs)
                }
            }
        } else {
            // No metadata at all always means the live layout.
            updateForOnAir(programma, latestSongs)
        }

    }

    /**
     * Stores the state, then updates the button icon, the animation, the position text and the
     * seek bar. It runs once per real state change and again every second from the tick.
     */
    fun updatePlaybackState(state: PlaybackStateCompat) {
        this.currentPlaybackStateCompat = state

        // Read before any change, so a repeated buffering state keeps the running animation
        // instead of restarting it.
        val current = findViewById<ImageView>(R.id.buttonPlayPause).drawable
        when (state.state) {
            PlaybackStateCompat.STATE_ERROR,
            PlaybackStateCompat.STATE_NONE,
            PlaybackStateCompat.STATE_STOPPED,
            PlaybackStateCompat.STATE_PAUSED -> {
                findViewById<ImageView>(R.id.buttonPlayPause).setImageResource(R.drawable.play_button)
            }

            PlaybackStateCompat.STATE_PLAYING -> {
                findViewById<ImageView>(R.id.buttonPlayPause).setImageResource(R.drawable.pause_button)
            }

            // States not listed here, such as connecting, leave the icon unchanged.
            PlaybackStateCompat.STATE_BUFFERING -> {
                if (current !is AnimationDrawable) {
                    @Suppress("DEPRECATION")
                    val buffering = (app.resources.getDrawable(R.drawable.drawable_buffering) as AnimationDrawable)
                    buffering.start()
                    findViewById<ImageView>(R.id.buttonPlayPause).setImageDrawable(buffering)
                }
            }
        }

        // The tick calls this each second, so playback starts the animation only when it is idle;
        // any other state pauses it and fades it out.
        if (state.state == PlaybackStateCompat.STATE_PLAYING) {
            if (!findViewById<LottieAnimationView>(R.id.animation_view).isAnimating) {
                findViewById<LottieAnimationView>(R.id.animation_view).animate().alpha(1.0f).start()
                findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
            }
        } else {
            findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()
            findViewById<LottieAnimationView>(R.id.animation_view).animate().alpha(0.0f).start()
        }

        // Extrapolates from the last reported position: reported at 10,000 ms elapsed time with
        // position 60,000, now 12,500 and speed 1.0, this gives 2,500 × 1.0 + 60,000 = 62,500 ms,
        // shown as "0:01:02".
        val possiblePosition =
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                val timeDelta = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
                timeDelta * state.playbackSpeed + state.position
            } else {
                state.position
            }.toLong()

        val durationPosition = Duration(possiblePosition)
        findViewById<TextView>(R.id.textCurrentPosition).text = String.format(
            "%1d:%02d:%02d",
            durationPosition.standardHours,
            durationPosition.standardMinutes % 60,
            durationPosition.standardSeconds % 60
        )
        // Repeats the same extrapolation for the seek bar; the clock is read again, so the two
        // values may differ by the time between the reads.
        val newPosition =
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                val timeDelta = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
                timeDelta * state.playbackSpeed + state.position
            } else {
                state.position
            }.toLong()

        // Setting progress from code reports fromUser as false, so it never triggers the seek in
        // the listener below.
        findViewById<AppCompatSeekBar>(R.id.progressCurrent).progress = newPosition.toInt()

        // The listener is replaced on every call, including each tick; only user drags emit on
        // observableSeek and ask the app to seek.
        findViewById<AppCompatSeekBar>(R.id.progressCurrent).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    observableSeek.onNext(progress)
                    app.seekTo(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
    }

    /**
     * A PublishSubject delivers each position only to subscribers present when it is emitted, and
     * nothing is replayed later.
     */
    val observableSeek = PublishSubject.create<Int>()

    /**
     * Holds the three subscriptions made on attach, so detaching can end them all together.
     */
    val subscriptions = CompositeDisposable()

    @Suppress("NestedLambdaShadowedImplicitParameter")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // combineLatest emits nothing until all three sources have emitted at least once, then
        // emits on any change; equal consecutive song lists are dropped first. Once the error
        // callback runs, the chain ends.
        subscriptions.add(
            Observable.combineLatest(
                app.observableCurrentMediaMetadata,
                app.observableCurrentProgramma,
                (app as RMCRadioApplication).observableLatestSongs.distinctUntilChanged(),
            ) { metadata, programma, songs -> Triple(metadata, programma, songs) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    update(it.first, it.second, it.third)
                }, { it.printStackTrace() })
        )

        // Records the programme on its own, even before the combined stream above has a value to
        // emit.
        subscriptions.add(
            app.observableCurrentProgramma.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateCurrentProgramma(it)
                }
        )

        // The tick runs on its own thread but is observed on the main thread, since it touches
        // views.
        subscriptions.add(
            Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateCurrentPosition()
                }
        )
    }

    /**
     * Only stores the programme; nothing is redrawn until the next update from the combined
     * stream.
     */
    fun updateCurrentProgramma(programma: Programma) {
        this.currentProgramma = programma
        programma.id_programma
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Ends all three subscriptions so no updates reach the view after it leaves the window;
        // attached again, it subscribes anew.
        subscriptions.clear()
    }
}
