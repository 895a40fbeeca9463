/*
 * Configures the Radio Monte Carlo build of the shared radio application by supplying its names,
 * API controller, music source, notification builder and the PendingIntents used by alarms and
 * notifications. onCreate installs a default font through ViewPump. It then polls on-air data on a
 * timer and after metadata changes, and republishes each on-air update's latest songs through
 * observableLatestSongs. initAdvProvider is called separately and waits for rtiSDKInitialized
 * before configuring ads from remote config. Subscriptions are kept in onCreateSubscriptions.
 */
package it.obvara.android.rmc.application

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.TaskStackBuilder

import com.f2prateek.rx.preferences2.Preference
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import it.obvara.android.rmc.BuildConfig
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.MainActivity
import it.obvara.android.rmc.alarms.RMCAlarmTriggerReceiver
import it.obvara.android.rmc.navigation.NavigationCommand
import it.obvara.android.rmc.util.AdvProvider
import it.mediaset.radiomodule.alarms.Alarm
import it.mediaset.radiomodule.api.MediasetRadioAPIController
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.application.MediasetRadioMusicSource
import it.mediaset.radiomodule.application.RadioApplication
import it.mediaset.radiomodule.firebase.AdvSettings
import it.mediaset.radiomodule.firebase.FirebaseRemoteConfigManager

import java.util.ArrayList
import java.util.concurrent.TimeUnit

const val PREFERENCE_SHOW_INTERSTITIAL = "showFirstInterstitial"

class RMCRadioApplication : RadioApplication() {

    override val configRadioName = "Radio Monte Carlo"
    override val configSnackbarAlertTextColorRes get() = R.color.white
    override val configRadioAppLinkPlaystore = "https://play.google.com/store/apps/details?id=it.obvara.android.rmc"
    override val configNotificationAppId = "4"
    override val configNotificationChannelId = "8"
    override val configDefaultAutoplay = true

    override val apiController = MediasetRadioAPIController(this, BuildConfig.CONFIG_ENV, BuildConfig.CONFIG_APP_ID, BuildConfig.VERSION_NAME, BuildConfig.API_ENDPOINT, BuildConfig.API_APP)

    /**
     * The request code is alarm.aid, so each alarm gets its own PendingIntent. A later call with
     * the same aid updates that intent's extras through FLAG_UPDATE_CURRENT instead of creating a
     * new one.
     */
    override fun pendindIntentForAlarmsReceiver(context: Context, alarm: Alarm): PendingIntent {
        val alarmIntent = Intent(context, RMCAlarmTriggerReceiver::class.java)
        alarmIntent.putExtra("EXTRA_ALARM_ID", alarm.aid)
        return PendingIntent.getBroadcast(context, alarm.aid, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The fixed request code 0 and the lack of extras mean every call returns the same
     * PendingIntent, updated in place.
     */
    override fun pendindIntentForAlertsReceiver(context: Context): PendingIntent {
        val alarmIntent = Intent(context, RMCAlarmTriggerReceiver::class.java)
        return PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun pendingIntentForMainActivity(context: Context): PendingIntent {
        val activityIntent = Intent(context, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(context)
        // Adds MainActivity together with its declared parent activities, so Back from the
        // notification target goes through that parent chain.
        stackBuilder.addNextIntentWithParentStack(activityIntent)
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)!!
    }

    /**
     * The music source is built lazily on first access. The string arguments are passed unchanged
     * to MediasetRadioMusicSource.
     */
    override val musicSource: MediasetRadioMusicSource by lazy { MediasetRadioMusicSource(this, apiController, "Diretta", "Radio Monte Carlo", "Diretta", "Web Radio", "Podcast", "Repliche", "Playlist") }

    override val notificationBuilder: RMCNotificationBuilder by lazy { RMCNotificationBuilder(this) }

    /**
     * BehaviorSubject replays the last list, so a screen that subscribes later still receives the
     * current latest songs. The PublishSubjects below deliver only events emitted after
     * subscription.
     */
    val observableLatestSongs = BehaviorSubject.create<List<Song>>()
    val observableIndicatorColor = PublishSubject.create<Int>()
    val observableNavigationCommand = PublishSubject.create<NavigationCommand>()

    /**
     * The value is read from the preferences store and defaults to false when the key has never
     * been written.
     */
    val showFirstInterstitial: Preference<Boolean> by lazy { preferences.getBoolean(PREFERENCE_SHOW_INTERSTITIAL, false) }

    override fun onCreate() {
        super.onCreate()

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // Calligraphy Setup
        ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build())

        // Polls on-air data every 2 minutes and 8 seconds after each metadata change. flatMap lets
        // overlapping requests each deliver a result; a failed one delivers none, and polling goes
        // on.
        onCreateSubscriptions.add(
                Observable.merge(Observable.interval(2, TimeUnit.MINUTES).map { true }, observableMetadataChanged.delay(8, TimeUnit.SECONDS))
                        .flatMap { apiController.api.onAir("ws_apps_rmc").onErrorResumeNext(Observable.empty()) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Runs on the main thread, and only for requests that succeeded.
                            updateOnAirData(it)
                        }, {}))

        onCreateSubscriptions.add(observableOnAir
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only the first on-air entry is read. If onair is empty or its latest_songs
                    // is null, an empty list is emitted, so observers receive an empty list
                    // instead of keeping the previous songs.
                    observableLatestSongs.onNext(ArrayList<Song>().apply { it.onair.firstOrNull()?.latest_songs?.let { latest_songs -> addAll(latest_songs) } })
                }, {}))
    }

    fun initAdvProvider() {
        onCreateSubscriptions.add(rtiSDKInitialized
                .subscribe({
                    // A true value configures AdvProvider, but only when remote config yields an
                    // "adv" AdvSettings. A null value from remote config does nothing.
                    if (it) {
                        Log.i("RadioApplication", "AdvProvider configJson.isSet")
                        FirebaseRemoteConfigManager.shared.valueFor("adv", AdvSettings::class.java)?.let {
                            AdvProvider.configure(this, it)
                        }
                    } else {
                        Log.i("RadioApplication", "AdvProvider NOT configJson.isSet")
                    }
                }, {
                    // Errors from rtiSDKInitialized are recorded to Crashlytics instead of being
                    // thrown.
                    FirebaseCrashlytics.getInstance().recordException(it)
                }))
    }

    override fun pause() {
        // If the current id is a radio stream, pausing stops playback instead. A null id, or
        // isRadio returning false, falls through to an ordinary pause.
        if (currentMusicId?.isRadio() == true)
            super.stop()
        else
            super.pause()
    }
}
