/*
 * Lets the user choose a sleep timer duration stored in app.sleepTime and shows the current
 * choice. onViewCreated subscribes to sleepTime and maps its value to a label, so any change,
 * whether from this dialog or elsewhere, updates the text. Tapping the button group opens a dialog
 * built from layout_sleep_picker. The dialog highlights the button for the current value, and a
 * tap writes that button's value back to sleepTime and dismisses it. Both mappings accept the same
 * nine durations, from 5 to 240, and treat any other value as off, including the 0 written by the
 * off button.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import io.reactivex.android.schedulers.AndroidSchedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.BaseBackFragment

class SleepTimeFragment : BaseBackFragment() {
    companion object {
        fun new(): SleepTimeFragment {
            return SleepTimeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sleep_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The whole button group opens the picker, not only the label inside it.
        this.getView()!!.findViewById<LinearLayout>(R.id.groupButton).setOnClickListener { openSleepDialog() }

        // The subscription is kept in onCreateSubscriptions from BaseBackFragment. It observes on
        // the main thread because the lambda writes to a TextView.
        onCreateSubscriptions.add(app.sleepTime.asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { sleepTime ->
            val text = when (sleepTime) {
                // Only exact listed values get a label. For example, 20 falls through to OFF.
                5L -> "5 min"
                10L -> "10 min"
                15L -> "15 min"
                30L -> "30 min"
                45L -> "45 min"
                // From 60 upward the labels switch to hours: 60 shows 1 h and 240 shows 4 h.
                60L -> "1 h"
                120L -> "2 h"
                180L -> "3 h"
                240L -> "4 h"
                else -> "OFF"
            }
            this.getView()!!.findViewById<TextView>(R.id.textSleepTime).text = text
        })
    }

    fun openSleepDialog() {
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.layout_sleep_picker, null)
        val dialog = AlertDialog.Builder(context!!, R.style.SleepDialog).setView(dialogView).create()

        // The when expression evaluates to the button matching the current value, which then gets
        // the warm_grey background. For example, 45 marks buttonSleep45, while 0 or any unlisted
        // value marks buttonSleepOff.
        when (app.sleepTime.get()) {
            5L -> dialogView.findViewById<TextView>(R.id.buttonSleep5)
            10L -> dialogView.findViewById<TextView>(R.id.buttonSleep10)
            15L -> dialogView.findViewById<TextView>(R.id.buttonSleep15)
            30L -> dialogView.findViewById<TextView>(R.id.buttonSleep30)
            45L -> dialogView.findViewById<TextView>(R.id.buttonSleep45)
            60L -> dialogView.findViewById<TextView>(R.id.buttonSleep60)
            120L -> dialogView.findViewById<TextView>(R.id.buttonSleep120)
            180L -> dialogView.findViewById<TextView>(R.id.buttonSleep180)
            240L -> dialogView.findViewById<TextView>(R.id.buttonSleep240)
            else -> dialogView.findViewById<TextView>(R.id.buttonSleepOff)
        }.setBackgroundResource(R.color.warm_grey)

        // Each listener stores its duration and dismisses the dialog. The on-screen label changes
        // through the subscription in onViewCreated, not here.
        dialogView.findViewById<TextView>(R.id.buttonSleepOff).setOnClickListener {
            // 0 has no case of its own and shows as OFF through the else branches.
            app.sleepTime.set(0)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep5).setOnClickListener {
            app.sleepTime.set(5)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep10).setOnClickListener {
            app.sleepTime.set(10)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep15).setOnClickListener {
            app.sleepTime.set(15)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep30).setOnClickListener {
            app.sleepTime.set(30)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep45).setOnClickListener {
            app.sleepTime.set(45)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep60).setOnClickListener {
            app.sleepTime.set(60)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep120).setOnClickListener {
            app.sleepTime.set(120L)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep180).setOnClickListener {
            app.sleepTime.set(180L)
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.buttonSleep240).setOnClickListener {
            app.sleepTime.set(240L)
            dialog.dismiss()
        }


        // Shown only after the highlight and all ten listeners are in place.
        dialog.show()
    }
}
