package it.obvara.android.rmc.host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import it.mediaset.radiomodule.alarms.Alarm
import it.mediaset.radiomodule.api.MediasetRadioAPIController
import it.mediaset.radiomodule.application.MediasetRadioMusicSource
import it.mediaset.radiomodule.application.RadioApplication
import it.obvara.android.rmc.BuildConfig
import it.obvara.android.rmc.R
import it.obvara.android.rmc.application.RMCNotificationBuilder

/**
 * TEMP: RMCRadioApplication's values and its pause rule, until RMCRadioApplication (it needs MainActivity) compiles.
 */
class PlaybackTestApp : RadioApplication() {
    override val configRadioName = "Radio Monte Carlo"
    override val configSnackbarAlertTextColorRes = R.color.white
    override val configRadioAppLinkPlaystore = ""
    override val configNotificationAppId = "4"
    override val configNotificationChannelId = "8"
    override val configDefaultAutoplay = true
    override val apiController = MediasetRadioAPIController(this, BuildConfig.CONFIG_ENV, BuildConfig.CONFIG_APP_ID, BuildConfig.VERSION_NAME, BuildConfig.API_ENDPOINT, BuildConfig.API_APP)
    override fun pendindIntentForAlarmsReceiver(ctx: Context, alarm: Alarm): PendingIntent = pendingIntentForMainActivity(ctx)
    override fun pendindIntentForAlertsReceiver(ctx: Context): PendingIntent = pendingIntentForMainActivity(ctx)
    override fun pendingIntentForMainActivity(ctx: Context): PendingIntent = PendingIntent.getActivity(ctx, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
    override val musicSource: MediasetRadioMusicSource by lazy { MediasetRadioMusicSource(this, apiController, "Diretta", "Radio Monte Carlo", "Diretta", "Web Radio", "Podcast", "Repliche", "Playlist") }
    override val notificationBuilder: RMCNotificationBuilder by lazy { RMCNotificationBuilder(this) }

    override fun pause() {
        if (currentMusicId?.isRadio() == true)
            super.stop()
        else
            super.pause()
    }
}
