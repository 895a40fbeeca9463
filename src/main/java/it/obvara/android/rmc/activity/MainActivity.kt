/*
 * Runs the app's main screen: a two-page pager for home and news, a bottom sheet that shows either
 * the menu or a song's detail, a now-playing widget, and a fragment back stack that stacks
 * sections above the pager. onCreate starts the splash activity, and update(true) joins the
 * splash-ended flag with the init and notification-preference calls. Only after the splash result
 * arrives and both calls have emitted does it ask for consent, apply the data through updateData
 * and enable clicks on the widget. Navigation commands from the application all pass through
 * changeSection, which decides whether to clear the stack, push a fragment and hide or open the
 * sheet. Playback state from the media session keeps _isPlaying current, which is used to pause
 * and later resume playback around the TV activity.
 */
package it.obvara.android.rmc.activity

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity.MainPagerAdapter.pos
import it.obvara.android.rmc.activity.common.BaseActivity
import it.obvara.android.rmc.application.RMCRadioApplication
import it.obvara.android.rmc.fragments.BaseFragment
import it.obvara.android.rmc.fragments.MenuFragment
import it.obvara.android.rmc.fragments.home.AddEditSvegliaFragment
import it.obvara.android.rmc.fragments.home.ContattiFragment
import it.obvara.android.rmc.fragments.home.FotoFragment
import it.obvara.android.rmc.fragments.home.HomeFragment
import it.obvara.android.rmc.fragments.home.ImpostazioniFragment
import it.obvara.android.rmc.fragments.home.MediaDettaglioFragment
import it.obvara.android.rmc.fragments.home.NewsDettaglioFragment
import it.obvara.android.rmc.fragments.home.NewsFragment
import it.obvara.android.rmc.fragments.home.NewsInHomeFragment
import it.obvara.android.rmc.fragments.home.PalinsestoDettaglioFragment
import it.obvara.android.rmc.fragments.home.PalinsestoFragment
import it.obvara.android.rmc.fragments.home.PlaylistFragment
import it.obvara.android.rmc.fragments.home.PlaylistItemsFragment
import it.obvara.android.rmc.fragments.home.PodcastAudiosFragment
import it.obvara.android.rmc.fragments.home.PodcastFragment
import it.obvara.android.rmc.fragments.home.PreferitiFragment
import it.obvara.android.rmc.fragments.home.ReplicheDelProgrammaFragment
import it.obvara.android.rmc.fragments.home.ReplicheFragment
import it.obvara.android.rmc.fragments.home.SleepTimeFragment
import it.obvara.android.rmc.fragments.home.SongDetailFragment
import it.obvara.android.rmc.fragments.home.SveglieFragment
import it.obvara.android.rmc.fragments.home.VideoFragment
import it.obvara.android.rmc.fragments.home.WebradioFragment
import it.obvara.android.rmc.util.AdvProvider
import it.obvara.android.rmc.view.isVisible
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.lab.consent.kit.RTILabConsentKit
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.radiomodule.alarms.Alarm
import it.mediaset.radiomodule.alarms.AlertForSong
import it.mediaset.radiomodule.api.MediaItem
import it.mediaset.radiomodule.api.MediasetRadioAPIController
import it.mediaset.radiomodule.api.News
import it.mediaset.radiomodule.api.NotificationPreferenceResponse
import it.mediaset.radiomodule.api.PlaylistItem
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.firebase.AdUnitKey
import it.mediaset.radiomodule.firebase.AdvSettings
import it.mediaset.radiomodule.firebase.FirebaseRemoteConfigManager
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.joda.time.Duration

class MainActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    /**
     * Loads favourites from the application each time the activity becomes visible; onStop saves
     * them, so every visible period is bracketed by a load and a save.
     */
    override fun onStart() {
        super.onStart()
        app.loadFavourites()

    }

    override fun onStop() {
        super.onStop()
        app.saveFavourites()
    }

    /**
     * Request codes for startActivityForResult and the permission callback; each is matched by
     * value, so they only need to differ from one another.
     */
    private val REQUEST_SPLASH = 52
    private val REQUEST_PERMISSIONS = 53
    private val REQUEST_TV = 54

    /**
     * Back stack size seen at the previous onBackStackChanged call; comparing it with the current
     * size tells a pop apart from a push.
     */
    private var _lastBackStackEntryCount: Int = 0

    /**
     * Mirrors whether the media session last reported STATE_PLAYING. _resumePlayer records that
     * playback was paused to open the TV activity, so onActivityResult restarts it only in that
     * case.
     */
    private var _isPlaying = false
    private var _resumePlayer = false
    val observableProgramInHomeSection = BehaviorSubject.create<Programma>()
    /**
     * Gets false in onCreate and true when the splash returns; update filters for true, so data
     * loading waits for the splash whatever order the two finish in.
     */
    val observableSplashEnded = BehaviorSubject.create<Boolean>()
    /**
     * Only true values are pushed here, from the session's isConnected data.
     */
    val observableMediaConnected = BehaviorSubject.create<Boolean>()

    /**
     * Fade-in from 0 to 1 over 350 ms, created on first use and reused for every seek; the seek
     * subscription attaches the listener that applies its value as alpha.
     */
    val alphaAnimator: ValueAnimator by lazy {
        val anim = ObjectAnimator.ofFloat(*floatArrayOf(0F, 1F))
        anim.duration = 350
        anim.interpolator = LinearInterpolator()
        anim
    }

    /**
     * Fade-out from 1 to 0 over 250 ms, started by the debounced seek subscription once seeking
     * has paused for a second.
     */
    val alphaAnimatorReverse: ValueAnimator by lazy {
        val anim = ObjectAnimator.ofFloat(*floatArrayOf(1F, 0F))
        anim.duration = 250
        anim.interpolator = LinearInterpolator()
        anim
    }


    /**
     * Hides the cover, then handles the first consent info. On the app's first pass no ad is
     * shown: the flag is set and autoplay starts after one second. On later passes the cover stays
     * up while an interstitial is requested, and autoplay runs once the ad is dismissed or fails.
     * If remote config disables interstitials, the cover is hidden and playback starts at once
     * when autoplay is on.
     */
    private fun showInterstitialAd(pageUrl: String?) {
        val contentCover = findViewById<View>(R.id.content_cover)
        contentCover.visibility = View.GONE

        // Declared before assignment so the subscriber can reach its own subscription and dispose
        // it after the first consent info.
        var disp: Disposable? = null

        disp = RTILabSDK.getRTILabContext().consentInfo().observeOn(AndroidSchedulers.mainThread()).subscribe { info ->
            (this.application as? RMCRadioApplication)?.initAdvProvider()
            // showFirstInterstitial false means no interstitial has been handled yet in this
            // application. The first pass only schedules autoplay and flips the flag; later calls
            // fall through to the ad request.
            if (!this.app.showFirstInterstitial.get()) {
                Handler(Looper.getMainLooper()).postDelayed({ this.autoplayStream() }, 1000)
                this.app.showFirstInterstitial.set(true)
                disp?.dispose()
                return@subscribe
            }

            // Covers the content while the interstitial loads; every path below hides it again.
            contentCover.visibility = View.VISIBLE

            val settings = FirebaseRemoteConfigManager.shared?.valueFor("adv", AdvSettings::class.java)
            if (settings != null && settings.interstitialEnable) {
                // The callback posts the cover change to the view's UI queue. If
                // AdvProvider.shared is null the safe call yields null and the elvis branch hides
                // the cover instead, with no autoplay.
                AdvProvider.shared?.requestInterstitial(this, AdUnitKey.home, pageUrl) {showEvent ->
                    contentCover.post {
                        contentCover.visibility = View.GONE
                    }
                    when(showEvent) {
                        AdvProvider.InterstitialShowEvent.Showed -> {
                            Log.d("Interstitial", "Showed")
                        }
                        // Only Dismissed and Error start the stream; Showed just logs, so audio
                        // begins after the ad has closed.
                        AdvProvider.InterstitialShowEvent.Dismissed, AdvProvider.InterstitialShowEvent.Error -> {
                            Log.i("requestInterstitial", "Dismissed or Error")
                            Log.i("requestInterstitial", "hasConsent ${info.hasConsent()}")
                            this.autoplayStream()
                        }
                    }
                } ?: contentCover.post {
                    contentCover.visibility = View.GONE
                }
            } else {
                // Same autoplay check as autoplayStream, but without the one-second delay used on
                // the first pass.
                contentCover.visibility = View.GONE
                if (this.app.autoplayEnabled.get()) {
                    this.app.playOnAir()
                }
            }
            // Disposing here limits the handler to one consent emission.
            disp?.dispose()
        }
    }

    /**
     * Starts the on-air stream only when the autoplay setting is enabled; otherwise nothing plays.
     */
    fun autoplayStream() {
        if (this.app.autoplayEnabled.get()) {
            this.app.playOnAir()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The splash is launched before anything else; its result in onActivityResult pushes true
        // into observableSplashEnded, which releases the data pipeline built by update(true).
        this.startActivityForResult(Intent(this, SplashActivity::class.java), REQUEST_SPLASH)
        observableSplashEnded.onNext(false)

        // Both fragments come from the layout by id; the casts throw if those ids hold other
        // fragment types.
        this._menuFragment = supportFragmentManager.findFragmentById(R.id.layMenu) as MenuFragment
        this._songDetailFragment = supportFragmentManager.findFragmentById(R.id.fragmentDetail) as SongDetailFragment

        // Hideable with collapse skipped, so the sheet moves only between hidden and expanded,
        // starting hidden.
        _bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        _bottomSheetBehavior?.isHideable = true
        _bottomSheetBehavior?.skipCollapsed = true
        _bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        _sectionAdapter = MainPagerAdapter(supportFragmentManager)

        // With two pages, a limit of 1 keeps both page fragments alive at once.
        view_pager.offscreenPageLimit = 1
        view_pager.adapter = _sectionAdapter
        view_pager.currentItem = 0
        view_pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                onPageChanged(position)
            }

        })
        // Both indicators follow the pager; onPageChanged decides which one is visible. The call
        // below sets them for page 0 without tracking a view.
        pagerIndicatorTop.setViewPager(view_pager)
        pagerIndicatorBottom.setViewPager(view_pager)
        onPageChanged(0, false)


        // Keeps _isPlaying current for the TV section and passes each state to the widget.
        this.app.mediaSessionConnection.playbackState.observe(this, Observer {
            _isPlaying = it.state == PlaybackStateCompat.STATE_PLAYING
            widgetNowPlaying.updatePlaybackState(it)
        })
        this.app.mediaSessionConnection.isConnected.observe(this, Observer {
            if (it) {
                observableMediaConnected.onNext(it)
            }
        })

        // Every navigation command becomes a changeSection call on the main thread. An error ends
        // this subscription, as Rx terminates a stream on error.
        onCreateSubscriptions.add(this.app.observableNavigationCommand
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    changeSection(it.sectionId, it.data)
                }, {
                    it.printStackTrace()
                })
        )

        // Changes to favourites or program alerts re-run onPageChanged without tracking, which
        // only refreshes indicator visibility for the current page.
        onCreateSubscriptions.add(this.app.observableFavourites
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onPageChanged(view_pager.currentItem, false)
                })
        )
        onCreateSubscriptions.add(this.app.alertForPrograms.asObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onPageChanged(view_pager.currentItem, false)
                }
        )

        // Each true from the SDK-initialised stream runs the interstitial flow with no page URL.
        onCreateSubscriptions.add(this.app.rtiSDKInitialized
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it)
                        showInterstitialAd(null)

                }
        )


        // Starts loading with setupRadio; results are held until the splash has ended.
        update(true, false)

        // Registered after the initial setup and removed in onDestroy.
        this.supportFragmentManager.addOnBackStackChangedListener(this)

        app.registerNotificationToken()

        // Seek values are treated as milliseconds. For example, 3723000 ms shows "1", "02" and
        // "03". The overlay fades in only when it is hidden and the fade-in is not already
        // running.
        onCreateSubscriptions.add(widgetNowPlaying.observableSeek
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    val duration = Duration(it.toLong())
                    if (!widgetSeekProgress.isVisible()) {
                        if (!alphaAnimator.isStarted) {
                            widgetSeekProgress.setVisibleOrGone(true)
                            widgetSeekProgress.alpha = 0F
                            alphaAnimator.addUpdateListener { animation ->
                                widgetSeekProgress.alpha = animation.animatedValue as Float
                            }
                            alphaAnimator.start()
                        }
                    }
                    // Hours are unpadded and unbounded, while minutes and seconds are taken modulo
                    // 60 and padded to two digits.
                    textSeekHour.text = String.format("%1d", duration.standardHours)
                    textSeekMinute.text = String.format("%02d", duration.standardMinutes % 60)
                    textSeekSeconds.text = String.format("%02d", duration.standardSeconds % 60)
                }
        )
        // The debounce fires only after seek events stop for one second, then fades the overlay
        // out.
        onCreateSubscriptions.add(widgetNowPlaying.observableSeek
                .debounce(1L, java.util.concurrent.TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    if (!alphaAnimatorReverse.isStarted) {
                        widgetSeekProgress.setVisibleOrGone(true)
                        widgetSeekProgress.alpha = 1F
                        alphaAnimatorReverse.addUpdateListener { animation ->
                            val value = animation.animatedValue as Float
                            widgetSeekProgress.alpha = value
                            // The linear fade ends on exactly 0, and that final frame hides the
                            // view.
                            if (value == 0F) {
                                widgetSeekProgress.setVisibleOrGone(false)
                            }
                        }
                        alphaAnimatorReverse.start()
                    }
                }
        )

        onCreateSubscriptions.add(
                this.app.observableIndicatorColor.observeOn(AndroidSchedulers.mainThread()).subscribe {
                    println("observableIndicatorColor: $it")
                })
    }

    override fun onDestroy() {
        super.onDestroy()

        this.supportFragmentManager.removeOnBackStackChangedListener(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is read, and only for REQUEST_PERMISSIONS with a non-empty
        // array.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.isNotEmpty()) {
            val grantResult = grantResults[0]
        }
    }

    /**
     * A null list leaves alertForSongs untouched. Otherwise the non-blank custom values become a
     * set, so ["a", null, "", "a"] yields {"a"}. manageResponse gets init even when it is null.
     * The method then wires metadata changes to schedule refreshes.
     */
    fun updateData(init: MediasetRadioAPIController.Init?, notifications: List<NotificationPreferenceResponse>?) {
        if (notifications != null) {
            val songNotifications = notifications.filter {
                !it.custom.isNullOrBlank()
            }.map {
                // The filter above guarantees custom is non-null and non-blank here.
                it.custom!!
            }.toMutableSet()
            this.app.alertForSongs.set(AlertForSong(songNotifications))
        }

        this.app.manageResponse(init)

        // Reveal the loaded content after a short delay
        onCreateSubscriptions.add(Observable.just(true).delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mainLoadingProgressScreen.showData()
                })

        // Each metadata change requests a schedule refresh through update, which emits on
        // observablePalinsestoRequest.
        onCreateSubscriptions.add(this.app.observableMetadataChanged
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    update(palinsesto = true)
                })


        // Each request triggers a fresh schedule fetch published to observablePalinsesti. A failed
        // fetch publishes nothing and leaves the request subscription running, so a later request
        // fetches again.
        onCreateSubscriptions.addAll(
                observablePalinsestoRequest
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            this.app.apiController.api.palinsesto("ws_apps_rmc")
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        this.app.observablePalinsesti.onNext(it)
                                    }, {

                                    })
                        }

        )
    }

    /**
     * With setupRadio it shows loading and builds the joined data load, reading the notification
     * token once at call time; the palinsesto flag is then ignored. Without setupRadio, palinsesto
     * true only emits a refresh request, and update() with both flags false does nothing.
     */
    fun update(setupRadio: Boolean = false, palinsesto: Boolean = false) {
        Log.w("MainActivity", "update $setupRadio - $palinsesto")
        if (setupRadio) {
            mainLoadingProgressScreen.showLoading()
            var api = Observable.combineLatest(app.apiController.init(),
                    this.app.apiController.api.notificationPreferencesList(this.app.notificationToken.get()),
                    BiFunction { t1: MediasetRadioAPIController.Init, t2: List<NotificationPreferenceResponse> ->
                        t1 to t2
                    }).subscribeOn(Schedulers.io())

            // combineLatest emits only once the filtered splash flag and the API pair both have a
            // value, which is why loading waits for the splash. On error the cover is hidden, a
            // message is shown, and retry calls update(true) again.
            onCreateSubscriptions.add(
                    Observable.combineLatest(observableSplashEnded.filter {
                        it
                    }, api, BiFunction { b: Boolean, t: Pair<MediasetRadioAPIController.Init, List<NotificationPreferenceResponse>> ->
                        t
                    })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                askConsent()
                                updateData(it?.first, it?.second)
                                widgetNowPlaying.enableClicks = true
                            }, {
                                content_cover.visibility = View.GONE
                                mainLoadingProgressScreen.showError("Non sono riuscito a caricare il palinsesto")
                                mainLoadingProgressScreen.setOnRetryListener { update(true) }
                            })
            )

        }
        if (!setupRadio && palinsesto) {
            observablePalinsestoRequest.onNext(true)
        }
    }

    /**
     * Tracks the view of the pager's current page by finding the first fragment of its type:
     * HomeFragment on page 0 and NewsInHomeFragment on page 1. If no such fragment exists, nothing
     * is tracked.
     */
    fun track() {
        if (view_pager.currentItem == 0) {
            (supportFragmentManager.fragments.find { it is HomeFragment } as? BaseFragment)?.trackView() ?: return
        } else if (view_pager.currentItem == 1) {
            (supportFragmentManager.fragments.find { it is NewsInHomeFragment } as? BaseFragment)?.trackView() ?: return
        }
    }

    /**
     * Home shows the bottom indicator and news shows the top one; any other position leaves both
     * as they were. Tracking is skipped when track is false.
     */
    fun onPageChanged(position: Int, track: Boolean = true) {
        when (position) {
            pos.HOME -> {
                pagerIndicatorTop.setVisibleOrGone(false)
                pagerIndicatorBottom.setVisibleOrGone(true)
            }
            pos.NEWS -> {
                pagerIndicatorTop.setVisibleOrGone(true)
                pagerIndicatorBottom.setVisibleOrGone(false)
            }
        }
        if (track)
            track()
    }

    /**
     * Tags equal each entry's index, because changeSection tags a fragment with the stack size
     * before adding it. With two entries, the top is found by tag "1". The widget shows unless
     * that fragment's paddingForPlayerWidget is not true, and it also shows when the stack is
     * empty.
     */
    override fun onBackStackChanged() {
        var padding = true
        (supportFragmentManager.getBackStackEntryCount() - 1).takeIf {
            it >= 0
        }?.apply {
            (supportFragmentManager.findFragmentByTag(this.toString()) as? BaseFragment)?.let {
                padding = it.paddingForPlayerWidget == true
            }
        }
        widgetNowPlaying.setVisibleOrGone(padding)
        // Tracking happens only when the stack shrank: an empty stack re-tracks the pager page,
        // otherwise the last fragment in the manager's list.
        if (_lastBackStackEntryCount > supportFragmentManager.backStackEntryCount) {
            if (supportFragmentManager.backStackEntryCount == 0) {
                track()
            } else {
                (supportFragmentManager.fragments.lastOrNull() as? BaseFragment)?.trackView()
            }
        }
        _lastBackStackEntryCount = supportFragmentManager.backStackEntryCount
    }

    /**
     * The activity is started only if some activity resolves the intent, so a link with no handler
     * is silently skipped.
     */
    fun openLink(url: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Three flags drive the result: clearBackstack pops every stacked fragment, fragment is pushed
     * on top, and openMenu true hides the sheet. For example, sectionNews clears the stack, adds
     * NewsFragment with tag "0" and hides the sheet, while sectionNewsDettaglio stacks its
     * fragment over whatever is open.
     */
    fun changeSection(sectionId: Int, data: Any?) {
        var clearBackstack = false
        var fragment: BaseFragment? = null
        var openMenu = false
        when (sectionId) {
            R.id.sectionSleepTime -> {
                fragment = SleepTimeFragment.new()
                openMenu = true
            }
            R.id.sectionSmsDiretta -> {
                // The view intent is tried first. If startActivity throws, an SMS chooser to the
                // same number with an empty body is shown instead. Both paths clear the stack and
                // hide the sheet.
                try {
                    var intent = Intent(Intent.ACTION_VIEW);
                    intent.data = Uri.parse("https://api.whatsapp.com/send?phone=390000000000")
                    this.startActivity(intent);

                    clearBackstack = true
                    openMenu = true
                } catch (e: java.lang.Exception) {
                    val uri = Uri.parse("smsto:390000000000")
                    val intent = Intent(Intent.ACTION_SENDTO, uri)
                    intent.putExtra("sms_body", "")
                    startActivity(Intent.createChooser(intent, "Manda un messaggio a Stazione Aurora"))

                    clearBackstack = true
                    openMenu = true
                }
            }
            R.id.sectionMenu, R.id.sectionMenuClose -> {
                openMenu = true
            }
            // Leaves openMenu false, so the sheet expands below: with the menu when data is null,
            // or with song detail when it is a Song.
            R.id.sectionMenuOpen, R.id.sectionMenuSongDetailOpen -> {
            }
            R.id.sectionHome, R.id.sectionMenuHome, R.id.navigation_player, R.id.action_to_radio_tab -> {
                // Setting the pager to its current page does not fire onPageSelected, so the view
                // is tracked here in that case.
                if (view_pager.currentItem == pos.HOME) {
                    track()
                }
                view_pager.setCurrentItem(pos.HOME)
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionNews, R.id.sectionMenuNews -> {
                fragment = NewsFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionFoto, R.id.sectionMenuFoto -> {
                fragment = FotoFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionVideo, R.id.sectionMenuVideo -> {
                fragment = VideoFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionWebradio, R.id.sectionMenuWebRadio -> {
                fragment = WebradioFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionPod, R.id.sectionMenuPodcast -> {
                fragment = PodcastFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionPlaylist, R.id.sectionMenuPlaylist -> {
                fragment = PlaylistFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionSveglie, R.id.sectionMenuSveglia -> {
                fragment = SveglieFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionPalinsesto, R.id.sectionMenuPalinsesto, R.id.navigation_schedule -> {
                fragment = PalinsestoFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionReplicheContainer -> {
                openMenu = true
            }
            R.id.sectionReplicheProgramma -> {
                // Only String data creates the fragment; any other data just hides the sheet.
                fragment = if (data is String) ReplicheDelProgrammaFragment.new(data) else null
                openMenu = true
            }
            R.id.sectionReplicheTutte, R.id.sectionMenuRepliche -> {
                fragment = ReplicheFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionPreferiti, R.id.sectionMenuPreferiti -> {
                fragment = PreferitiFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionImpostazioni, R.id.sectionMenuImpostazioni -> {
                fragment = ImpostazioniFragment.new()
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionDiscover -> {
                openMenu = true
            }
            R.id.sectionContatti, R.id.sectionMenuContatti -> {
                fragment = ContattiFragment.new()
                clearBackstack = true
                openMenu = true
            }
            // Playback is paused only if it was playing, and the resume flag is set. The TV
            // activity starts only for a non-empty URL, but the stack is cleared either way.
            R.id.sectionTelevisione, R.id.sectionMenuRMCTv, R.id.sectionTvRadio -> {
                if (_isPlaying) {
                    _resumePlayer = true
                    app.pause()
                }
                var url = FirebaseRemoteConfigManager.shared.getString("liveStreaming")
                if (url.count() > 0)
                    startActivityForResult(WebviewVideoActivity.getIntent(app, url), REQUEST_TV)
                clearBackstack = true
                openMenu = true
            }
            R.id.sectionMediaDettaglio -> {
                // These casts throw if data is null or of another type. AddEditSveglia is the only
                // cast here that accepts null.
                fragment = MediaDettaglioFragment.new(data as MediaItem)
                openMenu = true
            }
            R.id.sectionNewsDettaglio -> {
                fragment = NewsDettaglioFragment.new(data as News)
                openMenu = true
            }
            R.id.sectionPalinsestoDettaglio -> {
                fragment = PalinsestoDettaglioFragment.new(data as String)
                openMenu = true
            }
            R.id.sectionPodcastAudio -> {
                // The Pair's type arguments are not checked at runtime; a pair of other types
                // fails only when its values are used.
                val podcastInfo = data as Pair<String, String>?
                fragment = PodcastAudiosFragment.new(podcastInfo?.first, podcastInfo?.second)
                openMenu = true
            }
            R.id.sectionAddEditSveglia -> {
                fragment = AddEditSvegliaFragment.new(data as Alarm?)
                openMenu = true
            }
            R.id.sectionPlaylistItems -> {
                fragment = PlaylistItemsFragment.new(data as PlaylistItem)
                openMenu = true
            }
            else -> {
                // Any id not matched above clears the stack and hides the sheet.
                clearBackstack = true
                openMenu = true
            }
        }

        if (clearBackstack) {
            // Popping with a null name and INCLUSIVE removes every entry immediately, so the size
            // read for the tag below is 0 after a clear.
            supportFragmentManager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        fragment?.let {
            // The tag equals the index the new entry will have, which is what onBackStackChanged
            // looks up.
            val tag = supportFragmentManager.backStackEntryCount.toString()
            supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .add(R.id.fragmentHomeContainer, it, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss()
        }

        // A branch that sets openMenu hides the menu sheet; the menu button and a song leave it
        // false and open the sheet, with the song's detail when the data is a song.
        if (openMenu) {
            menuClose()
        } else {
            // data must be a Song or null here; any other non-null value throws a
            // ClassCastException.
            menuOpen(data as Song?)
        }
    }

    /**
     * Back first hides an open sheet. Then, with no stacked fragments and the news page showing,
     * it returns to home. Otherwise the default behaviour applies.
     */
    override fun onBackPressed() {
        if (isMenuOpen()) {
            menuClose()
        } else if (supportFragmentManager.backStackEntryCount == 0 && view_pager.currentItem != pos.HOME) {
            view_pager.setCurrentItem(pos.HOME)
        } else {
            super.onBackPressed()
        }
    }

    fun isMenuOpen(): Boolean {
        // Any state other than HIDDEN counts as open, including dragging and settling; if the
        // behavior is still null, the comparison fails and the menu reads as open.
        return !(_bottomSheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN)
    }

    fun menuClose() {
        _bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * A null song shows the menu container and a song shows its detail. The detail fragment is
     * updated in both cases before the sheet expands.
     */
    fun menuOpen(song: Song?) {
        containerMenu.setVisibleOrGone(song == null)
        containerSongDetail.setVisibleOrGone(song != null)
        _songDetailFragment?.update(song)
        _bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The coroutine runs in GlobalScope on the default dispatcher, not tied to the activity's
     * lifecycle. It waits one second, then for the consent kit to be ready, then asks for consent;
     * any exception is logged and ignored.
     */
    private fun askConsent() {
        GlobalScope.launch {
            try {
                delay(1000)
                RTILabConsentKit.getInstance().ready().await()
                RTILabConsentKit.getInstance().askConsent(this@MainActivity).await()

                Log.d("MainActivity", "askConsent with success")
            } catch (e: Exception) {
                Log.e("MainActivity", "askConsent error: " + e.localizedMessage)
                e.printStackTrace()
            }
        }
    }

    /**
     * A returning TV activity resumes playback only if this activity paused it. The splash result,
     * whatever its result code, releases the pending data load.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_TV) {
            if (_resumePlayer) {
                _resumePlayer = false
                app.play()
            }
        } else if (requestCode == REQUEST_SPLASH) {
            Log.w("MainActivity", "observableSplashEnded")
            observableSplashEnded.onNext(true)
        }
    }

    /**
     * Set in onCreate and null before that; the safe calls on the sheet behavior make menu calls
     * before then do nothing.
     */
    var _bottomSheetBehavior: BottomSheetBehavior<View>? = null
    var _menuFragment: MenuFragment? = null
    var _sectionAdapter: MainPagerAdapter? = null
    var _songDetailFragment: SongDetailFragment? = null

    /**
     * A PublishSubject replays nothing, so refresh requests emitted before updateData subscribes
     * are lost.
     */
    val observablePalinsestoRequest = PublishSubject.create<Boolean>()

    /**
     * Backs the two-page pager with a state adapter, so page fragments can be destroyed and
     * rebuilt from saved state.
     */
    class MainPagerAdapter: FragmentStatePagerAdapter {

        // Page positions of the home pager
        object pos {
            const val HOME = 0
            const val NEWS = 1
        }

        constructor(fm: FragmentManager) : super(fm)

        // Builds a new fragment whenever the adapter needs a page: position NEWS gets the news
        // fragment, and every other position gets home.
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return if (position == pos.NEWS) NewsInHomeFragment.new(true) else HomeFragment.new()
        }

        override fun getCount(): Int {
            // Fixed at two pages, which matches the two constants in pos.
            return 2
        }
    }

}
