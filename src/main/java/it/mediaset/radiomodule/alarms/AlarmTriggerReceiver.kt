/*
 * Turns a broadcast into either the programme alerts' poll or an alarm going off. For an alarm,
 * the id in the intent picks the stored alarm, which must be enabled and have today's entry of its
 * enabled days set. The receiver then keeps the broadcast pending with goAsync and waits on the
 * player connection's LiveData. When that reports connected, it unregisters itself, starts the
 * alarm's radio, posts a notification keyed by the alarm id and finishes the pending broadcast.
 */
package it.mediaset.radiomodule.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer

import it.mediaset.radiomodule.api.dayOfWeekFromMonday
import it.mediaset.radiomodule.application.RadioApplication

import org.joda.time.DateTime

/**
 * Gets the daily intent of each alarm (extra EXTRA_ALARM_ID) and the programme alerts' poll (no
 * extra). An alarm enabled for today plays its radio once the player is connected, and says so in
 * a notification with the station's name, colour and icons.
 */
open class AlarmTriggerReceiver(val name: String, @ColorRes val colorRes: Int, @DrawableRes val notificationIcon: Int, val launcherIcon: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as RadioApplication
        // No alarm id means the intent is the alerts' poll, and nothing else runs for it.
        if (!intent.hasExtra(RadioApplication.EXTRA_ALARM_ID)) {
            app.alertPoll(app)
            return
        }
        // 0 is only getIntExtra's fallback; the extra is known to be present here.
        val aid = intent.getIntExtra(RadioApplication.EXTRA_ALARM_ID, 0)
        // An id that matches no stored alarm ends the broadcast quietly.
        val alarm = app.alarms.get().firstOrNull { it.aid == aid } ?: return
        // enabledDays is indexed by dayOfWeekFromMonday of the current time, so a disabled alarm
        // or a day that was not chosen plays nothing.
        if (!alarm.isEnabled || !alarm.enabledDays[DateTime.now().dayOfWeekFromMonday()])
            return

        // goAsync keeps the broadcast alive past onReceive, so the wait for the connection can
        // complete later; result.finish releases it.
        val result = goAsync()
        // observeForever delivers the current value at once if one is set, so an already connected
        // session plays immediately; false values are skipped and the observer waits for the next
        // change.
        app.mediaSessionConnection.isConnected.observeForever(object : Observer<Boolean> {
            override fun onChanged(connected: Boolean) {
                if (!connected)
                    return
                // Removed before playing, so a later reconnect does not fire the alarm again.
                app.mediaSessionConnection.isConnected.removeObserver(this)
                app.play(alarm.radio)
                // The channel is created before notify, so the notification has a channel to post
                // to.
                app.notificationBuilder.createChannel()
                // The notification id is the alarm id, so another ring of the same alarm replaces
                // its notification instead of adding one.
                NotificationManagerCompat.from(app).notify(aid, NotificationCompat.Builder(app, app.notificationBuilder.channelId)
                        .setSmallIcon(notificationIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(app.resources, launcherIcon))
                        .setColor(app.resources.getColor(colorRes))
                        .setContentTitle(name)
                        .setContentText("Sveglia delle ${alarm.time.toString("HH:mm")}: ${alarm.radio?.titolo ?: name}")
                        .setContentIntent(app.pendingIntentForMainActivity(app))
                        .setAutoCancel(true)
                        .build())
                result.finish()
            }
        })
    }
}
