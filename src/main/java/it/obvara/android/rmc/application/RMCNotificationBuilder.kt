/*
 * Supplies station-specific values to the shared NotificationBuilder: the channel name,
 * description and id strings, the small and large icons, and the accent colour. Each is a getter,
 * so the value is read again on every access, and the colour is resolved through the context's
 * resources each time.
 */
package it.obvara.android.rmc.application

import android.content.Context

import it.obvara.android.rmc.R
import it.mediaset.radiomodule.service.NotificationBuilder

class RMCNotificationBuilder(context: Context) : NotificationBuilder(context) {

    override val res_notification_channel_description: Int get() = R.string.notification_channel_description
    override val res_notification_channel_name: Int get() = R.string.notification_channel_name
    override val res_notification_channel_id: Int get() = R.string.notification_channel_id
    override val res_notification_icon: Int get() = R.drawable.notif_icon
    override val res_notification_big_icon: Int get() = R.drawable.rmc_player_icon
    override val notification_color: Int get() = context.resources.getColor(R.color.dark_indigo)
}
