/*
 * Base application class that links the UI to a media playback service and holds the radio's
 * shared state. That state is reactive subjects for player state, metadata, on-air data, schedule
 * and current programme, plus stores in shared preferences for config, alerts, alarms, favourites
 * and the push token. API results enter through updateInitData and the manageResponse overloads,
 * which publish to the subjects and forward to musicSource, while the play methods drive the
 * session's transport controls. onCreate starts analytics setup on a coroutine, recomputes the
 * current programme every minute from the latest schedule and bridges session LiveData into the
 * subjects. Alerts and alarms are stored as Gson JSON and scheduled through AlarmManager with
 * pending intents the subclass supplies.
 */
package it.mediaset.radiomodule.application

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.obleno.sdk.OblenoSDK
import com.obleno.sdk.OblenoSDKConfig
import com.obleno.sdk.OblenoSDKServer
import com.obleno.sdk.MetadataItem
import com.obleno.sdk.debug.LoggingBehavior
import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import it.mediaset.lab.analytics.kit.RTILabAnalyticsKit
import it.mediaset.lab.sdk.RTILabConsentInfo
import it.mediaset.lab.sdk.RTILabKruxInfo
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.radiomodule.Favourites
import it.mediaset.radiomodule.FavouritesData
import it.mediaset.radiomodule.alarms.Alarm
import it.mediaset.radiomodule.alarms.AlertForProgram
import it.mediaset.radiomodule.alarms.AlertForSong
import it.mediaset.radiomodule.api.ConfigJson
import it.mediaset.radiomodule.api.MediasetRadioAPIController
import it.mediaset.radiomodule.api.NotificationCreateResponse
import it.mediaset.radiomodule.api.OnAirResponse
import it.mediaset.radiomodule.api.PalinsenstoListResponse
import it.mediaset.radiomodule.api.PalinsestoDelGiorno
import it.mediaset.radiomodule.api.PlaylistResponse
import it.mediaset.radiomodule.api.PlaylistsResponse
import it.mediaset.radiomodule.api.PodcastAudioListResponse
import it.mediaset.radiomodule.api.PodcastAudioResponse
import it.mediaset.radiomodule.api.PodcastAudioStreaming
import it.mediaset.radiomodule.api.Programma
import it.mediaset.radiomodule.api.ProgrammaReplica
import it.mediaset.radiomodule.api.Radio
import it.mediaset.radiomodule.api.Replica
import it.mediaset.radiomodule.api.ReplicaResponse
import it.mediaset.radiomodule.api.ReplicheListResponse
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.api.Trasmissione
import it.mediaset.radiomodule.api.WebRadioListResponse
import it.mediaset.radiomodule.api.currentProgram
import it.mediaset.radiomodule.firebase.FirebaseRemoteConfigManager
import it.mediaset.radiomodule.service.MediaPlaybackService
import it.mediaset.radiomodule.service.MediaSessionConnection
import it.mediaset.radiomodule.service.NotificationBuilder
import it.mediaset.radiomodule.utils.AnalyticsHelper

import java.lang.reflect.Type
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx2.awaitFirstOrNull

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.LocalTime

/**
 * Each alias is subclassed anonymously at its use site, as in object : ConfigJsonTypeToken() {},
 * so that the full generic type, list element types included, is captured for Gson.
 */
typealias ConfigJsonTypeToken = TypeToken<ConfigJson>;
typealias PalinsestoTypeList = TypeToken<List<PalinsestoDelGiorno>>;
typealias AlertForProgramTypeToken = TypeToken<AlertForProgram>;
typealias AlertForSongTypeToken = TypeToken<AlertForSong>;
typealias AlarmsTypeList = TypeToken<ArrayList<Alarm>>;
typealias FavouritesDataTypeToken = TypeToken<FavouritesData>;



/**
 * Subclasses supply the radio's config values, the API controller, the music source and the
 * pending intents that the alarm and alert scheduling below depends on.
 */
abstract class RadioApplication : Application() {

    /**
     * Created on first access; the play methods and onCreate all go through this one connection.
     */
    val mediaSessionConnection: MediaSessionConnection by lazy {
        MediaSessionConnection(applicationContext, ComponentName(applicationContext, MediaPlaybackService::class.java))
    }

    /**
     * Converts a stored JSON string to and from T for RxSharedPreferences. klass must be the full
     * generic Type from a TypeToken, otherwise Gson cannot rebuild lists of model objects.
     */
    inner class GsonPreferenceAdapter<T>(val gson: Gson, val klass: Type) : Preference.Converter<T> {
        override fun deserialize(serialized: String): T {
            return gson.fromJson<T>(serialized, klass)
        }

        override fun serialize(value: T): String {
            return gson.toJson(value)
        }
    }

    /**
     * Replacing the container disposes every subscription held by the old one first, so assigning
     * a fresh CompositeDisposable cancels all subscriptions made in onCreate and obleNoInit.
     */
    protected var onCreateSubscriptions: CompositeDisposable = CompositeDisposable()
        set(value) {
            field.dispose()
            field = value
        }

    /**
     * These three PublishSubjects reach only subscribers present at emission time; nothing is
     * replayed to late subscribers.
     */
    val observablePlayerState: PublishSubject<PlaybackStateCompat> = PublishSubject.create()
    val observableCurrentMediaMetadata: PublishSubject<MediaMetadataCompat> = PublishSubject.create()
    val observableMetadataChanged: PublishSubject<Metadata> = PublishSubject.create()

    /**
     * BehaviorSubjects replay their latest value, so a screen that subscribes after the data
     * arrived still gets the current on-air info, schedule and programme.
     */
    val observableOnAir: BehaviorSubject<OnAirResponse> = BehaviorSubject.create()
    val observablePalinsesti: BehaviorSubject<PalinsenstoListResponse> = BehaviorSubject.create()
    val observableCurrentProgramma: BehaviorSubject<Programma> = BehaviorSubject.create()
    open var currentMusicId: MusicId? = null
    /**
     * Emits true once RTILabSDK setup succeeds. On failure it ends with that error, so every later
     * subscriber gets the error instead of a value.
     */
    val rtiSDKInitialized: BehaviorSubject<Boolean> = BehaviorSubject.create<Boolean>()

    abstract val configRadioName: String
    abstract val configRadioAppLinkPlaystore: String
    abstract val configDefaultAutoplay: Boolean
    abstract val configSnackbarAlertTextColorRes: Int
    abstract val apiController: MediasetRadioAPIController

    abstract val notificationBuilder: NotificationBuilder
    abstract fun pendingIntentForMainActivity(ctx: Context): PendingIntent
    abstract val musicSource: MediasetRadioMusicSource
    abstract fun pendindIntentForAlertsReceiver(ctx: Context): PendingIntent
    abstract fun pendindIntentForAlarmsReceiver(ctx: Context, alarm: Alarm): PendingIntent
    abstract val configNotificationChannelId: String
    abstract val configNotificationAppId: String

    fun componentName(): ComponentName {
        return ComponentName(applicationContext, MediaPlaybackService::class.java)
    }

    /**
     * A null metadata is dropped instead of being published.
     */
    fun updateMetadata(metadata: Metadata?) {
        if (metadata != null)
            observableMetadataChanged.onNext(metadata)
    }

    fun updateOnAirData(onAir: OnAirResponse) {
        observableOnAir.onNext(onAir)
    }

    private fun updatePalinsesti(p: PalinsenstoListResponse) {
        observablePalinsesti.onNext(p)
    }

    /**
     * Starts with an empty ConfigJson() until updateConfig stores one; the value persists across
     * launches.
     */
    val configJson: Preference<ConfigJson> by lazy {
        preferences.getObject("configJson",
                ConfigJson(), GsonPreferenceAdapter<ConfigJson>(apiController.gson, object : ConfigJsonTypeToken() {}.type))
    }

    fun updateConfig(cj: ConfigJson?) {
        if (cj != null)
            configJson.set(cj)
    }

    /**
     * A null init is ignored. ObleNo is set up from the config before the config, on-air data and
     * schedule are published.
     */
    fun updateInitData(init: MediasetRadioAPIController.Init?) {
        if (init == null)
            return

        obleNoInit(init.configJson.obleno_server, init.configJson.obleno_installationId, init.configJson.obleno_playerId)
        updateConfig(init.configJson)
        updateOnAirData(init.onAir)
        updatePalinsesti(init.palinsesto)
    }

    /**
     * The init data is published before musicSource handles the same response, so the subjects
     * already hold the new config, on-air data and schedule by then.
     */
    fun manageResponse(resp: MediasetRadioAPIController.Init?) {
        updateInitData(resp)
        if (resp != null) musicSource.manageResponse(resp)
    }

    fun manageResponse(resp: PodcastAudioListResponse) {
        musicSource.manageResponse(resp)
    }

    fun manageResponse(resp: PodcastAudioResponse) {
        musicSource.manageResponse(resp)
    }

    fun manageResponse(resp: ReplicheListResponse) {
        musicSource.manageResponse(resp)
    }

    fun manageResponse(resp: PlaylistsResponse) {
        musicSource.manageResponse(resp)
    }

    fun manageResponse(resp: PlaylistResponse) {
        musicSource.manageResponse(resp)
    }

    fun manageResponse(rl: List<ProgrammaReplica>?) {
        musicSource.manageRepliche(rl)
    }

    fun manageRadio(radio: Radio?) {
        musicSource.manageRadio(radio)
    }

    fun manageReplica(replica: ProgrammaReplica?) {
        musicSource.manageReplica(replica)
    }

    fun managePodcasts(podcasts: List<PodcastAudioStreaming>?) {
        musicSource.managePodcasts(podcasts)
    }

    fun manageReplicheAudio(repliche: List<Replica>?) {
        musicSource.manageReplicheAudio(repliche)
    }

    fun manageResponse(resp: ReplicaResponse) {
        musicSource.manageResponse(resp)
    }

    fun manageResponse(resp: WebRadioListResponse) {
        musicSource.manageResponse(resp)
    }

    /**
     * Precondition: the session connection must already have transport controls, or the !! throws.
     * The media id passed is the string form of a MusicId of type ONAIR.
     */
    open fun playOnAir() {
        currentMusicId = MusicId(MusicType.ONAIR)
        mediaSessionConnection!!.transportControls!!.playFromMediaId(currentMusicId!!.toString(), null)
    }

    /**
     * If the Trasmissione has no musicId, currentMusicId is still overwritten with null before the
     * method returns without playing.
     */
    open fun play(t: Trasmissione?) {
        if (t == null)
            return
        currentMusicId = t.musicId
        if (currentMusicId == null)
            return
        mediaSessionConnection!!.transportControls!!.playFromMediaId(currentMusicId.toString(), null)
    }

    open fun play() {
        mediaSessionConnection!!.transportControls!!.play()
    }

    open fun pause() {
        mediaSessionConnection!!.transportControls!!.pause()
    }

    open fun stop() {
        mediaSessionConnection!!.transportControls!!.stop()
    }

    open fun seekTo(pos: Long) {
        mediaSessionConnection!!.transportControls!!.seekTo(pos)
    }


    /**
     * The error handler makes RxJava errors with no onError consumer print their stack trace
     * rather than go to the thread's default uncaught handler.
     */
    override fun onCreate() {
        super.onCreate()
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }
        // Runs on the coroutine default dispatcher: remote config values are fetched first because
        // the RTILab kit list is built from them.
        GlobalScope.launch {
            FirebaseRemoteConfigManager.shared.fetchValues()
            try {
                RTILabSDK.with(this@RadioApplication, true,
                        *FirebaseRemoteConfigManager.shared.generateRTILabKit())
                Log.d("RadioApplication", "RTILabSDK initialized")
                AnalyticsHelper.shared.start()
                // Nielsen static metadata is loaded only after the analytics kit reports ready.
                RTILabAnalyticsKit.getInstance().ready().andThen(CompletableSource{
                    RTILabAnalyticsKit.getInstance().loadNielsenStaticMetadata("main_app", "Home_RMC_Android")
                }).subscribe()
                rtiSDKInitialized.onNext(true)
            } catch (e: Exception){
                Log.e("RadioApplication", "RTILabSDK init error: ${e.localizedMessage}")
                rtiSDKInitialized.onError(e)
            }

        }

        val app = this
        // The one-minute interval, which also ticks at time 0, together with startWith re-pairs
        // with the latest schedule. The current programme is therefore recomputed every minute
        // even when no new schedule arrives. Example: a programme ending at 10:00 is replaced by
        // the next one at the first tick after 10:00.
        onCreateSubscriptions.add(Observable.combineLatest<Boolean, PalinsenstoListResponse, PalinsenstoListResponse>(Observable.interval(0, 1, TimeUnit.MINUTES).map { true }.startWith(true), observablePalinsesti, BiFunction { t1, t2 -> t2 }).subscribe {
            p: PalinsenstoListResponse ->
            val pal: Programma? = p.palinsesto?.currentProgram()
            if (pal != null)
                app.observableCurrentProgramma.onNext(pal)
        })
        // The latest schedule is written to the preference cache, which alertPoll reads without
        // needing the subject.
        onCreateSubscriptions.add(observablePalinsesti.subscribe { p ->
            val pal = p.palinsesto
            if (pal != null) {
                app.cachedPalinsesto.set(pal)
            }
        })

        // observeForever has no lifecycle owner, so these bridges stay active for the lifetime of
        // the process.
        mediaSessionConnection!!.playbackState.observeForever { v -> app.observablePlayerState.onNext(v) }
        mediaSessionConnection!!.nowPlaying.observeForever { v -> app.observableCurrentMediaMetadata.onNext(v) }


        OblenoSDK.addLoggingBehavior(LoggingBehavior.INFORMATIONAL)
        OblenoSDK.addLoggingBehavior(LoggingBehavior.ERRORS)
        OblenoSDK.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS)
    }


    /**
     * Held in memory only. After the process restarts, the programme on air counts as a change for
     * alertPoll.
     */
    var previousProgramId: String? = null


    /**
     * Returns early if ObleNo is already initialized or if any of the three values is null or
     * empty, so repeated init data never initializes it twice.
     */
    private fun obleNoInit(obleno_server: String?, obleno_installation_id: String?, obleno_player_id: String?) {
        if (OblenoSDK.isInitialized())
            return

        if (obleno_server.isNullOrEmpty() || obleno_installation_id.isNullOrEmpty() || obleno_player_id.isNullOrEmpty())
            return

        val config = OblenoSDKConfig()
        // Consent starts as NOT_ASKED and is replaced by GRANTED or DENIED on every emission of
        // the consent stream subscribed below.
        config.gdprConsentValue = OblenoSDKConfig.GDPRConsent.NOT_ASKED

        OblenoSDK.init(this@RadioApplication, obleno_installation_id, obleno_player_id,
                OblenoSDKServer.createOblenoServer(OblenoSDKServer.ServerProtocol.HTTPS, obleno_server), config)

        onCreateSubscriptions.add(RTILabSDK.getRTILabContext().consentInfo().subscribe { info: RTILabConsentInfo ->
            OblenoSDK.gdprConsentValue = if (info.hasConsent()) OblenoSDKConfig.GDPRConsent.GRANTED else OblenoSDKConfig.GDPRConsent.DENIED
        })
    }

    fun obleNoOnPlay(url: String?) {
        if (OblenoSDK.isInitialized())
            OblenoSDK.onPlay(url)
    }

    fun obleNoOnStop() {
        if (OblenoSDK.isInitialized())
            OblenoSDK.onStop()
    }

    /**
     * Does nothing until obleNoInit has succeeded; this also holds for obleNoOnPlay and
     * obleNoOnStop.
     */
    fun obleNoOnMetadata(metadata: Metadata) {
        if (OblenoSDK.isInitialized()) {
            val items = ArrayList<MetadataItem>()
            // A stream title is sent as it is; any other entry by its type and text
            for (i in 0 until metadata.length()) {
                val entry: Metadata.Entry = metadata.get(i)
                items.add(if (entry is IcyInfo) MetadataItem("title", entry.title) else MetadataItem(entry.javaClass.simpleName, entry.toString()))
            }
            OblenoSDK.onMetadata(items)
        }
    }

    /**
     * runBlocking blocks the calling thread until the first consent and krux values arrive or
     * their streams end. Any error turns both into null, and the URL is then only decorated by
     * OblenoSDK.
     */
    fun obleNoDecorateUrl(url: String?): String? {
        // URLs are returned unchanged while ObleNo is not initialized, and also when the URL is
        // null or empty.
        if (!OblenoSDK.isInitialized() || url.isNullOrEmpty())
            return url


        val (consentInfo, kruxInfo) = runBlocking {
            try {
                Pair<RTILabConsentInfo?, RTILabKruxInfo?>(
                        RTILabSDK.getRTILabContext().consentInfo().awaitFirstOrNull(),
                        RTILabSDK.getRTILabContext().kruxInfo().awaitFirstOrNull())
            } catch (e: Exception) {
                Pair(null, null)
            }
        }


        // The RTILab parameters are appended after ObleNo's own decoration. Example: segments a
        // and b become one parameter aw_0_1st.segment with the value a,b, which the builder then
        // URL-encodes. An empty segment list adds nothing.
        val builder = Uri.parse(OblenoSDK.decorateURL(url)).buildUpon()
        if (consentInfo != null) {
            builder.appendQueryParameter("aw_0_req.userConsentV2", consentInfo.consentString())
        }
        if (kruxInfo != null) {
            if (kruxInfo.segments().isNotEmpty())
                builder.appendQueryParameter("aw_0_1st.segment", kruxInfo.segments().joinToString(","))
        }

        return builder.build().toString()
    }


    /**
     * Stored as JSON under alerts_for_programs; ids holds the programme ids the user wants to be
     * told about.
     */
    val alertForPrograms: Preference<AlertForProgram> by lazy {
        preferences.getObject("alerts_for_programs", AlertForProgram(), GsonPreferenceAdapter<AlertForProgram>(apiController.gson, object : AlertForProgramTypeToken() {}.type))
    }

    fun alertForProgram(idProgramma: String): Boolean {
        return alertForPrograms.get().ids.contains(idProgramma)
    }

    /**
     * The stored object is changed in place and then written back. Only adding starts the polling
     * alarm; removing does not cancel it. The snackbar's Annulla action calls this method again
     * with add false, which removes the id and persists the change.
     */
    fun alertForProgram(view: View?, idProgramma: String, add: Boolean) {
        val ids = alertForPrograms.get()

        if (add)
            ids.ids.add(idProgramma)
        else
            ids.ids.remove(idProgramma)

        if (add)
            alertPollSchedule(this)

        alertForPrograms.set(ids)

        if (add && view != null) {
            val snack = Snackbar.make(view, "Notifica attivata. Ti avviseremo noi quando andrà in onda!", 2000)
            snack.setActionTextColor(resources.getColor(configSnackbarAlertTextColorRes))
            snack.setAction("Annulla") {
                alertForProgram(view, idProgramma, false)
            }
            snack.show()
        }
    }

    val preferences: RxSharedPreferences by lazy {
        RxSharedPreferences.create(PreferenceManager.getDefaultSharedPreferences(this))
    }

    val cachedPalinsesto: Preference<List<PalinsestoDelGiorno>> by lazy {
        preferences.getObject("palinsesto", ArrayList<PalinsestoDelGiorno>(), GsonPreferenceAdapter<List<PalinsestoDelGiorno>>(apiController.gson, object : PalinsestoTypeList() {}.type))
    }

    /**
     * A trigger time of 0 lies in the past, so the alarm fires at once and then repeats about
     * every 30000 ms, waking the device. The receiver behind the pending intent is expected to
     * call alertPoll.
     */
    fun alertPollSchedule(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setRepeating(AlarmManager.RTC_WAKEUP,0, 30000
                , pendindIntentForAlertsReceiver(context)
        )
    }

    /**
     * Notifies once, when the programme on air changes to one with an alert set.
     */
    fun alertPoll(app: RadioApplication) {
        // Nothing happens if there is no current programme in the cached schedule or if it has no
        // id.
        val programma = app.cachedPalinsesto.get().currentProgram() ?: return
        val id = programma.id_programma ?: return
        // The id is recorded before the alert check. A programme therefore triggers at most one
        // notification while it stays on air, even if its alert is switched on later.
        if (id == previousProgramId)
            return
        previousProgramId = id
        if (!alertForProgram(id))
            return
        // The channel is created before notifying, since on Android 8 and later a notification on
        // a missing channel is not shown. The fixed NOTIFICATION_ALERT_ID makes each alert replace
        // the previous one.
        notificationBuilder.createChannel()
        NotificationManagerCompat.from(app).notify(NOTIFICATION_ALERT_ID, NotificationCompat.Builder(app, notificationBuilder.channelId)
                .setSmallIcon(notificationBuilder.res_notification_icon)
                .setContentTitle(programma.nome_programma)
                .setContentText("In onda ora su $configRadioName")
                .setContentIntent(pendingIntentForMainActivity(app))
                .setAutoCancel(true)
                .build())
    }


    /**
     * Schedules a daily repeating wake-up at the alarm's hour and minute. Example: at 08:30 an
     * alarm for 07:00 gives tomorrow 07:00 and an alarm for 09:00 gives today 09:00. If now equals
     * the alarm time exactly, isAfter is false and today's time is kept.
     */
    fun alarmSchedule(context: Context, alarm: Alarm) {
        val isAfter = LocalTime.now().isAfter(alarm.time)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val c = Calendar.getInstance()
        c.timeInMillis = System.currentTimeMillis()
        c.set(Calendar.HOUR_OF_DAY, alarm.time.hourOfDay)
        c.set(Calendar.MINUTE, alarm.time.minuteOfHour)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)

        if (isAfter)
            c.add(Calendar.HOUR_OF_DAY, 24)

        am.setRepeating(AlarmManager.RTC_WAKEUP, c.timeInMillis, AlarmManager.INTERVAL_DAY
                , pendindIntentForAlarmsReceiver(context, alarm)
        )


    }

    /**
     * Cancellation matches on the pending intent, so it must be built the same way as in
     * alarmSchedule for the same alarm.
     */
    fun alarmCancel(context: Context, alarm: Alarm) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendindIntentForAlarmsReceiver(context, alarm))
    }

    /**
     * Stored as a JSON array under alarms, with an empty list as the default.
     */
    val alarms: Preference<ArrayList<Alarm>> by lazy {
        preferences.getObject("alarms", ArrayList<Alarm>(), GsonPreferenceAdapter<ArrayList<Alarm>>(apiController.gson, object : AlarmsTypeList() {}.type))
    }

    /**
     * The id is the current epoch time in whole seconds, truncated to Int. Example: 5,999 ms
     * becomes 5.
     */
    fun newAlarm(): Alarm {
        return Alarm((DateTime.now().millis/DateTimeConstants.MILLIS_PER_SECOND).toInt())
    }

    /**
     * Alarms are matched by aid: an existing entry is replaced in place, otherwise the alarm is
     * appended. It is scheduled before the list is persisted.
     */
    fun addOrEditAlarm(alarm: Alarm) {
        val alarms = this.alarms.get()!!
        val idx = alarms.indexOfFirst { itt -> itt.aid == alarm.aid }
        if (idx >= 0)
            alarms.set(idx, alarm)
        else
            alarms.add(alarm)
        this.alarmSchedule(this, alarm)
        this.alarms.set(alarms)
    }

    /**
     * The alarm is cancelled only when its aid is found, but the list is written back either way.
     */
    fun removeAlarm(alarm: Alarm) {
        val alarms = this.alarms.get()!!
        val idx = alarms.indexOfFirst { itt -> itt.aid == alarm.aid }
        if (idx >= 0) {
            alarms.removeAt(idx)
            this.alarmCancel(this, alarm)
        }
        this.alarms.set(alarms)
    }


    val notificationToken: Preference<String> by lazy {
        preferences.getString("notification_token")
    }

    val notificationTokenIsSync: Preference<Boolean> by lazy {
        preferences.getBoolean("notification_token_is_sync", false)
    }

    /**
     * Decides which token to send. With no argument, the stored token is resent only if it is set
     * and not yet synced. A new token equal to the stored one is skipped even when unsynced.
     * Otherwise the token is stored, marked unsynced, and the sync flag is set true on API success
     * and false on failure.
     */
    fun registerNotificationToken(t: String? = null) {
        var token = t
        Log.d("RadioApplication", "notToken registerNotificationToken ${notificationTokenIsSync.get()} ${notificationToken.isSet}")
        if (token == null) {
            if (!notificationTokenIsSync.get() && notificationToken.isSet) {
                token = notificationToken.get()
            } else {
                token = null;
            }
        } else if (notificationToken.get() == token) {
            token = null;
        }

        if (token == null)
            return

        notificationToken.set(token)
        notificationTokenIsSync.set(false)
        Log.d("RadioApplication", "notToken registerNotificationToken REAL")
        val app = this
        apiController.apiController.api.notificationCreateToken(token, "android", configNotificationChannelId, configNotificationAppId)
                .observeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe({ p: NotificationCreateResponse? ->
                    app.notificationTokenIsSync.set(true)
                }, { e: Throwable ->
                    app.notificationTokenIsSync.set(false)
                })
    }

    /**
     * Deleting the token makes notificationToken.isSet false, which turns later song alert changes
     * into local-only ones.
     */
    fun clearNotificationToken() {
        notificationToken.delete()
        notificationTokenIsSync.set(false)
    }

    /**
     * Counted in minutes, as sleepTimeMinutes shows; SLEEP_TIME_OFF (0) is the default and the
     * companion constants are the other values.
     */
    val sleepTime: Preference<Long> by lazy {
        preferences.getLong("sleep_time", SLEEP_TIME_OFF)
    }

    val sleepTimeMinutes: Long
        get() {
            return sleepTime.get()
        }


    /**
     * Reads the same favourites key that saveFavourites writes. The adapter decodes the stored
     * JSON string into FavouritesData.
     */
    val favoutitesData: Preference<FavouritesData> by lazy {
        preferences.getObject("favourites", FavouritesData(),
                GsonPreferenceAdapter<FavouritesData>(apiController.gson, object : FavouritesDataTypeToken() {}.type))
    }

    val observableFavourites: BehaviorSubject<Favourites> = BehaviorSubject.create()
    var favourites: Favourites = Favourites(configSnackbarAlertTextColorRes, observableFavourites)

    /**
     * Serializes with the same Gson as favoutitesData, so the JSON written here is what that
     * preference decodes. Its observers, including loadFavourites, see the change.
     */
    fun saveFavourites() {
        preferences.getString("favourites").set(apiController.gson.toJson(favourites.toFavouriteData()))
    }

    /**
     * The preference observable emits the current value and then every change. Each emission
     * rebuilds Favourites, hands its podcasts and repliche to the music source, and only then
     * publishes it.
     */
    fun loadFavourites() {
        favoutitesData.asObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { fd ->
                    favourites = Favourites(configSnackbarAlertTextColorRes, observableFavourites, fd)
                    favourites.podcast?.let {
                        managePodcasts(it)
                    }
                    favourites.repliche?.let {
                        manageReplicheAudio(it)
                    }
                    observableFavourites.onNext(favourites)
                }
    }

    val alertForSongs: Preference<AlertForSong> by lazy {
        preferences.getObject("alerts_for_songs", AlertForSong(), GsonPreferenceAdapter<AlertForSong>(apiController.gson, object : AlertForSongTypeToken() {}.type))
    }

    fun alertForSong(song: Song): Boolean {
        return alertForSongs.get().ids.contains(song.key())
    }

    fun alertForSong(view: View?, song: Song, activate: Boolean) {
        alertForSong(view, song, activate, true)
    }

    /**
     * Requires a stored notification token, or the !! throws. Local song alerts are deleted only
     * after the backend clears them; on failure a retry message is shown if a view was given.
     */
    fun alertForSongClear(view: View?) {
        val app = this
        apiController.api.notificationPreferencesClean(notificationToken.get()!!, "song")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    app.alertForSongs.delete()
                }, {e:Throwable->
                    if (view != null)
                        Snackbar.make(view, "Errore nel rimuovere le preferenze. Riprova", 2000).show()
                })

    }


    /**
     * The local id set is updated before any backend call, so the UI reflects the change at once.
     * Calls with doBackend false only touch local state and are used for undo, for re-applying
     * state after a backend success and for undoing it after a backend failure. Without a stored
     * token the change stays local only.
     */
    private fun alertForSong(view: View?, song: Song, activate: Boolean, doBackend: Boolean) {
        // Songs without a key cannot be tracked and are ignored.
        if (song.key().isNullOrEmpty()) {
            return
        }
        val idSong = song.key()!!
        val ids = alertForSongs.get()

        if (activate)
            ids.ids.add(idSong)
        else
            ids.ids.remove(idSong)

        alertForSongs.set(ids)

        if (doBackend && notificationToken.isSet) {
            // When activating with a view, the backend call is deferred until the snackbar closes
            // for any reason other than its Annulla action. Undo is then purely local because
            // nothing was sent yet. registerNotificationToken first resends a stored token that is
            // not yet synced.
            if (activate && view != null) {
                registerNotificationToken()
                val snack = Snackbar.make(view, "Notifica attivata. Ti avviseremo noi quando andrà in onda!", 2000)
                snack.setActionTextColor(resources.getColor(configSnackbarAlertTextColorRes))
                snack.setAction("Annulla") {
                    alertForSong(view, song, false, false)
                }
                snack.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION)
                            // On success the id is added again locally; on failure it is removed,
                            // so local state follows the backend result.
                            apiController.api.notificationPreferences(notificationToken.get()!!, "create", "song", idSong).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ p ->
                                alertForSong(view, song, true, false)
                            }, { e -> alertForSong(view, song, false, false) })
                    }
                })
                snack.show()
            } else {
                // This path covers deactivation and activation without a view. The call happens at
                // once, and a failure restores the opposite of the requested state.
                apiController.api.notificationPreferences(notificationToken.get()!!, if (activate) "create" else "delete", "song", idSong).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ p ->
                    alertForSong(view, song, activate, false)
                }, { e -> alertForSong(view, song, !activate, false) })
            }
        }
    }

    /**
     * The default comes from the subclass's configDefaultAutoplay until the user stores a choice.
     */
    val autoplayEnabled: Preference<Boolean> by lazy {
        preferences.getBoolean("autoplay", configDefaultAutoplay)
    }

    companion object {
        const val TAG = "RadioApplication"
        const val EXTRA_ALARM_ID = "EXTRA_ALARM_ID";
        /**
         * The two notification ids differ, so an alert notification never replaces the player
         * notification.
         */
        const val NOTIFICATION_PLAYER_ID = 1;
        const val NOTIFICATION_ALERT_ID = 2
        const val SLEEP_TIME_OFF : Long = 0L;
        const val SLEEP_TIME_5 : Long = 5L;
        const val SLEEP_TIME_10 : Long = 10L;
        const val SLEEP_TIME_15 : Long = 15L;
        const val SLEEP_TIME_30 : Long = 30L;
        const val SLEEP_TIME_45 : Long = 45L;
        const val SLEEP_TIME_60 : Long = 60L;
        const val SLEEP_TIME_120 : Long = 120L;
        const val SLEEP_TIME_180 : Long = 180L;
        const val SLEEP_TIME_240 : Long = 240L;
    }

}
