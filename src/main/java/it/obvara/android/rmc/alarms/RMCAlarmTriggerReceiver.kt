/*
 * Subclasses the shared alarm receiver, passing the station name, notification colour and icons.
 */
package it.obvara.android.rmc.alarms

import it.obvara.android.rmc.R
import it.mediaset.radiomodule.alarms.AlarmTriggerReceiver

class RMCAlarmTriggerReceiver: AlarmTriggerReceiver("Radio Monte Carlo", R.color.pinkish_red, R.drawable.notif_icon, R.mipmap.ic_launcher) {

}
