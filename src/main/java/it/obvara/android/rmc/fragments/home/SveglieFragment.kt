/*
 * Lists the alarms from app.alarms that pass isSveglia, one row each, with their time, weekdays
 * and an enable switch. onViewCreated builds the adapter, records an analytics page view when
 * remote config supplies a context, and subscribes to app.alarms. Each emission goes to update,
 * which replaces the adapter's list and chooses between the list and the empty-state group. Rows
 * and the add button both open the add/edit screen, and flipping a row's switch saves that alarm
 * straight back through addOrEditAlarm.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.BaseBackFragment
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.radiomodule.alarms.Alarm
import it.mediaset.radiomodule.application.RadioApplication
import it.mediaset.radiomodule.firebase.FirebaseRemoteConfigManager

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_sveglie.view.*
import kotlinx.android.synthetic.main.item_sveglia.view.*

class SveglieFragment: BaseBackFragment() {
    class SvegliaHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Listeners are set again on every bind because recycled holders would otherwise keep the
         * listeners of a previous alarm.
         */
        fun bind(app: RadioApplication, alarm: Alarm) {

            containerView.findViewById<LinearLayout>(R.id.buttonEditSveglia).setOnClickListener {
                NavigationManager.that.goSectionAddEditSveglia(app, alarm)
            }
            // Formats the alarm time as 24-hour hours and minutes, e.g. 7:05 in the evening shows
            // as "19:05".
            containerView.textSvegliaTime.text = "${alarm.time.toString("HH:mm")}"
            val textDays = arrayOf(
                containerView.textDay0, containerView.textDay1, containerView.textDay2,
                containerView.textDay3, containerView.textDay4, containerView.textDay5, containerView.textDay6
            )
            // Label i is coloured from enabledDays[i], so enabledDays must hold at least seven
            // entries; enabled days get dark_indigo, the rest warm_grey.
            for (i in 0 .. 6) {
                textDays[i].setTextColor(app.resources.getColor(if (alarm.enabledDays[i]) R.color.dark_indigo else R.color.warm_grey))
            }
            // Detach the listener while restoring the state so the alarm is not saved again
            containerView.switchSvegliaEnable?.setOnCheckedChangeListener(null)
            containerView.switchSvegliaEnable.isChecked = alarm.isEnabled
            // Each toggle changes the alarm's enabled flag in place and saves the whole alarm
            // again.
            containerView.switchSvegliaEnable?.setOnCheckedChangeListener { buttonView, isChecked ->
                alarm.isEnabled = isChecked
                app.addOrEditAlarm(alarm)
            }


        }
    }
    class SvegliaAdapter(val app: RadioApplication) : RecyclerView.Adapter<SvegliaHolder>() {
        /**
         * Every assignment redraws the entire list, since the setter calls notifyDataSetChanged
         * with no per-item diff.
         */
        var alarms: List<Alarm>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int {
            // A null list shows zero rows.
            return alarms?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SvegliaHolder {
            val view = LayoutInflater.from(parent!!.context).inflate(
                R.layout.item_sveglia,
                parent,
                false
            )
            return SvegliaHolder(view)
        }

        override fun onBindViewHolder(holder: SvegliaHolder, position: Int) {
            // Safe to force-unwrap only because getItemCount returns 0 while alarms is null, so no
            // position is bound then.
            holder.bind(app, alarms!![position])
        }

    }
    companion object {
        fun new() : SveglieFragment {
            return SveglieFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sveglie, container, false)
    }
    // Stays null until onViewCreated, which is why update reaches it with a safe call.
    var svegliaAdapter: SvegliaAdapter? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No page view is tracked when remote config returns no context for this page.
        val analyticsContext = FirebaseRemoteConfigManager.shared.analyticsContextFor("radiomediaset-radiomontecarlo-page-/sveglia")
        if(analyticsContext != null)
            trackView(analyticsContext)
        svegliaAdapter = SvegliaAdapter(app)
        view!!.recyclerSveglie.adapter = svegliaAdapter
        view!!.recyclerSveglie.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        view!!.buttonAggiungiSveglia.setOnClickListener {
            // Passing null instead of an alarm opens the screen for creating a new one.
            NavigationManager.that.goSectionAddEditSveglia(app, null)
        }
        onCreateSubscriptions
            .add(app.alarms.asObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                update(it)
            })

    }

    fun update(sveglie: List<Alarm>): Unit {
        // Only alarms for which isSveglia is true are shown; e.g. with three alarms of which one
        // passes, the list gets one row.
        val listed = sveglie.filter { it.isSveglia() }
        svegliaAdapter?.alarms = listed
        // Exactly one of the list and the empty-state group is visible: the list when there is at
        // least one row, the group otherwise.
        view!!.recyclerSveglie.setVisibleOrGone( !listed.isEmpty())
        view!!.groupNessunaSveglia.setVisibleOrGone( listed.isEmpty())
    }
}
