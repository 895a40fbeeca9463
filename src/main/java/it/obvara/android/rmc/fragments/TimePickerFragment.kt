package it.obvara.android.rmc.fragments

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import org.joda.time.LocalTime

/**
 * The picker opens at t's hour and minute and forwards the chosen time unchanged to listener.
 * Rebuilt by the system (after a rotation), it has neither: it opens at the current time and its
 * answer goes nowhere, as the screen it answered was rebuilt too.
 */
class TimePickerFragment(val t: LocalTime = LocalTime.now(), val listener: TimePickerDialog.OnTimeSetListener? = null) : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        listener?.onTimeSet(view, hourOfDay, minute)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // The clock style follows the device's 24-hour setting.
        return TimePickerDialog(
            activity, this, t.hourOfDay, t.minuteOfHour,
            DateFormat.is24HourFormat(activity)
        )
    }

}
