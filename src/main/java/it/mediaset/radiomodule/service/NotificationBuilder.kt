/*
 * Base class that subclasses fill with resource ids and a colour. createChannel registers a
 * low-importance channel under the id string, and build turns a session into a MediaStyle
 * notification with a single play/pause action. build reads the title and subtitle from the
 * session controller's current metadata, so the notification shows whatever was last set on the
 * session. channelId is read fresh by both methods, so build posts into the channel that
 * createChannel made.
 */
package it.mediaset.radiomodule.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

/**
 * The player's notification channel and media notification. The app gives the channel texts,
 * the icons and the colour.
 */
abstract class NotificationBuilder(val context: Context) {
    abstract val res_notification_channel_description: Int
    abstract val res_notification_channel_name: Int
    abstract val res_notification_channel_id: Int
    abstract val res_notification_icon: Int
    abstract val res_notification_big_icon: Int
    /**
     * Passed straight to setColor, so it is a colour value, not a resource id like the fields
     * above.
     */
    abstract val notification_color: Int

    /**
     * Resolved from the string resource on every read rather than stored.
     */
    val channelId: String get() = context.getString(res_notification_channel_id)

    fun createChannel() {
        // Low importance makes the channel silent. If a channel with this id already exists, the
        // call updates its name and description instead of adding a second one.
        NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(context.getString(res_notification_channel_name))
                        .setDescription(context.getString(res_notification_channel_description))
                        .build())
    }

    /**
     * Title and subtitle come from the session's metadata; the button pauses while playing and
     * plays otherwise; swiping the notification away stops.
     */
    fun build(session: MediaSessionCompat, playing: Boolean, contentIntent: PendingIntent): Notification {
        // With no metadata, description is null, and the title and text are then set to null.
        val description = session.controller.metadata?.description
        // A media-button intent for STOP, sent through MediaButtonReceiver. It is used both as the
        // delete intent and as the MediaStyle cancel button.
        val stop = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
        // While playing, setOngoing keeps the notification from being swiped away, so the delete
        // intent can fire only from a paused one. The single action has index 0, which
        // setShowActionsInCompactView(0) keeps in the collapsed view. Its labels are fixed Italian
        // strings, not resources.
        return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(res_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, res_notification_big_icon))
                .setColor(notification_color)
                .setContentTitle(description?.title)
                .setContentText(description?.subtitle)
                .setContentIntent(contentIntent)
                .setDeleteIntent(stop)
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                        if (playing) "Pausa" else "Riproduci",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                                if (playing) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY))
                .setStyle(MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0)
                        .setShowCancelButton(true).setCancelButtonIntent(stop))
                .build()
    }
}
