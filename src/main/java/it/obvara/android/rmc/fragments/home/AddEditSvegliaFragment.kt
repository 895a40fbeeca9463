/*
 * Lets the user create or edit an alarm. The parent's load step fetches the web-radio list, and
 * updateWebRadios fills a horizontal RecyclerView in which one radio can be selected. The alarm
 * being edited, sveglia, comes either from a copy of the fragment argument or from app.newAlarm().
 * The day checkboxes and the time picker write straight into it, and Save checks it before passing
 * it to app.addOrEditAlarm. Because sveglia's initializer calls requireView(), it is first read in
 * onViewCreated, after the view exists.
 */
package it.obvara.android.rmc.fragments.home

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.TimePickerFragment
import it.obvara.android.rmc.view.LoadingBackFragment
import it.obvara.android.rmc.view.setVisibleOrGone
import it.obvara.android.rmc.view.setVisibleOrInvisible
import it.mediaset.radiomodule.alarms.Alarm
import it.mediaset.radiomodule.api.Radio
import it.mediaset.radiomodule.api.WebRadios
import it.mediaset.radiomodule.application.RadioApplication

import java.util.concurrent.TimeUnit

import kotlinx.android.extensions.LayoutContainer

import org.joda.time.LocalTime

class AddEditSvegliaFragment : LoadingBackFragment<WebRadios>() {

    override val paddingForPlayerWidget: Boolean = false

    /**
     * Fetches on the io scheduler and delivers on the main thread. The map unwraps webradios with
     * !!, so a null field raises an error inside the stream rather than reaching updateWebRadios.
     */
    override fun loadFunction() = {
        app.apiController.api.webRadioList("ws_apps_rmc").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map { ws -> ws.webradios!! }
    }
    /**
     * Each loaded WebRadios value is handed to updateWebRadios.
     */
    override fun loadedFunction() = { it: WebRadios -> updateWebRadios(it) }

    /**
     * The lazy initializer runs once, on first read. Besides choosing the alarm, it shows the
     * Remove button only when an existing alarm was passed in. Edits go to tmpSveglia.copy()
     * rather than to the argument object.
     */
    val sveglia by lazy {
        val tmpSveglia = arguments?.getSerializable(ARG_SVEGLIA) as Alarm?
        if (tmpSveglia == null) {
            requireView().findViewById<View>(R.id.buttonRemove).setVisibleOrGone(false)
            app.newAlarm()
        } else {
            requireView().findViewById<View>(R.id.buttonRemove).setVisibleOrGone(true)
            tmpSveglia.copy()
        }
    }
    /**
     * Reads the argument again instead of touching sveglia, so calling it does not trigger the
     * lazy initializer.
     */
    fun isNew() = (arguments?.getSerializable(ARG_SVEGLIA) as Alarm?) == null
    /**
     * Index i corresponds to sveglia.enabledDays[i]. The list is assigned in onViewCreated.
     */
    lateinit var checkboxes: List<CheckBox>

    var radioAdapter: RadioAdapter? = null

    /**
     * Rows are matched by streaming.android URL. Both setters call notifyDataSetChanged, so
     * changing the list or the selection rebinds every row and moves the highlight.
     */
    class RadioAdapter(val app: RadioApplication): RecyclerView.Adapter<RadioHolder>() {

        var selectedRadio: Radio? = null ; set(value) { field = value; notifyDataSetChanged() }
        var webRadios: List<Radio>? = null ; set(value) { field = value; notifyDataSetChanged() }

        override fun getItemCount(): Int { return webRadios?.count() ?: 0 }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioHolder {
            return RadioHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_alarm_radio, parent, false))
        }

        override fun onBindViewHolder(holder: RadioHolder, position: Int) {
            val web = webRadios!![position]
            // Clicking a row sets selectedRadio, whose setter rebinds all rows so that only the
            // clicked one shows as selected.
            holder.bind(app,web,web.streaming?.android == selectedRadio?.streaming?.android) { radio ->
                this.selectedRadio = radio
            }
        }

        // Matches by streaming URL: -1 when not in the list, 0 when no list is loaded yet
        fun findRadioPosition(r: Radio?): Int? {
            if (r == null) { return null }
            return this.webRadios?.indexOfFirst { web -> web.streaming?.android == r.streaming?.android } ?: 0
        }
    }

    class RadioHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Padding is reset first because holders are recycled, and an OnAir row may have left 12dp
         * padding behind.
         */
        fun bind(app: RadioApplication, radio: Radio, isSelected: Boolean, clickListener: (Radio) -> Unit) {
            containerView.findViewById<ImageView>(R.id.imageRadioArtwork).setPadding(0,0,0,0)
            if (radio.tipoTrasmissione == "OnAir") {
                containerView.findViewById<ImageView>(R.id.imageRadioArtwork).setImageResource(R.drawable.cover_placeholder)
                containerView.findViewById<ImageView>(R.id.imageRadioArtwork).setBackgroundColor((app.resources.getColor(R.color.dark_indigo)))
                // Converts 12dp to pixels. For example, at density 2.0 this gives 24 px.
                val dp12 = (12 * app.resources.displayMetrics.density) .toInt()
                containerView.findViewById<ImageView>(R.id.imageRadioArtwork).setPadding(dp12,dp12,dp12,dp12)
            } else {
                containerView.findViewById<ImageView>(R.id.imageRadioArtwork).setBackgroundColor(Color.BLACK)
                // An empty image string is turned into null, so Glide shows the placeholder
                // instead.
                val imageCover = radio.immagine?.android.let { if (it.isNullOrEmpty()) null else it }
                Glide
                    .with(itemView.context)
                    .load(imageCover)
                    .placeholder(R.drawable.cover_placeholder)
                    .into(containerView.findViewById<ImageView>(R.id.imageRadioArtwork))
            }
            containerView.findViewById<CardView>(R.id.buttonSelectRadio).setOnClickListener { clickListener(radio) }
            // Invisible rather than gone, so the row keeps the same size whether or not it is
            // selected.
            containerView.findViewById<View>(R.id.groupIsSelected).setVisibleOrInvisible(isSelected)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sveglia_add_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        radioAdapter = RadioAdapter(app)

        requireView().findViewById<TextView>(R.id.textTitle).text =
            if (this.isNew()) "Nuova sveglia"
            else "Modifica Sveglia"

        requireView().findViewById<RecyclerView>(R.id.recyclerRadio).adapter = radioAdapter
        // activity!! throws if the fragment is not attached.
        requireView().findViewById<RecyclerView>(R.id.recyclerRadio).layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, false )
        // This is the first read of sveglia, which triggers its lazy setup now that the view
        // exists.
        radioAdapter?.selectedRadio = sveglia.radio

        // The adapter's selection is copied into the alarm before validation. If no day is
        // enabled, or no radio is chosen, a toast is shown and the screen stays open. Otherwise
        // the alarm is saved and the screen is closed.
        requireView().findViewById<Button>(R.id.buttonSave).setOnClickListener {
            sveglia.radio = radioAdapter?.selectedRadio
            if (sveglia.enabledDays.count { it } == 0) {
                Toast.makeText(activity, "Seleziona almeno un giorno della settimana", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (sveglia.radio == null) {
                Toast.makeText(activity, "Seleziona una sveglia", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            app.addOrEditAlarm(sveglia)
            activity?.onBackPressed()
        }
        // Reachable only when editing, since the lazy setup hides this button for new alarms.
        requireView().findViewById<Button>(R.id.buttonRemove).setOnClickListener {
            app.removeAlarm(sveglia)
            activity?.onBackPressed()
        }

        requireView().findViewById<LinearLayout>(R.id.buttonEditTime).setOnClickListener { pickupTime() }

        // Day0 to Day6 map to enabledDays indexes 0 to 6, so this order must match the alarm's day
        // order.
        checkboxes = listOf(
            requireView().findViewById(R.id.checkboxDay0),
            requireView().findViewById(R.id.checkboxDay1),
            requireView().findViewById(R.id.checkboxDay2),
            requireView().findViewById(R.id.checkboxDay3),
            requireView().findViewById(R.id.checkboxDay4),
            requireView().findViewById(R.id.checkboxDay5),
            requireView().findViewById(R.id.checkboxDay6)
        )
        (0..checkboxes.size-1).forEach { i ->
            checkboxes[i].isChecked = sveglia.enabledDays[i]
            // The checked state is set before the listener is attached, so loading the initial
            // values writes nothing back.
            checkboxes[i].setOnCheckedChangeListener { compoundButton, newVal -> sveglia.enabledDays[i] = newVal }
        }
        updateTime(sveglia)

        // The scroll runs 300 ms after view creation. If the list hasn't loaded by then, the
        // position is 0; with no radio set, or one not in the list, no scroll happens.
        onCreateSubscriptions.add(
            Observable.just(sveglia).delay(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { sveglia ->
                radioAdapter?.findRadioPosition(sveglia.radio)?.takeIf { it >= 0 }?.let { requireView().findViewById<RecyclerView>(R.id.recyclerRadio).smoothScrollToPosition(it)  }
            }
        )
    }

    /**
     * Web radio channels come first, then musicStar entries. The !! throws if either list is null,
     * while a null WebRadios is ignored. Assigning the list rebinds the adapter through its
     * setter.
     */
    fun updateWebRadios(radios: WebRadios?) {
        if (radios != null) {
            val list = arrayListOf<Radio>()
            list.addAll(radios.webradioChannel!!)
            list.addAll(radios.musicStar!!)
            radioAdapter?.webRadios = list
        }
    }

    /**
     * For example, 7:05 is shown as "07 : 05".
     */
    fun updateTime(alarm: Alarm) { requireView().findViewById<TextView>(R.id.textSvegliaTime).text = alarm.time.toString("HH : mm") }
    /**
     * The picker opens at the alarm's current time. Its callback replaces the time and refreshes
     * the label.
     */
    fun pickupTime() {
        val fragment = TimePickerFragment(sveglia.time) { view, h, m ->
            sveglia.time = LocalTime(h, m)
            updateTime(sveglia)
        }
        // The dialog is shown only when a fragment manager is available.
        getFragmentManager()?.let { fragment.show(it, "TimePickerFragment") }
    }

    companion object {
        private const val ARG_SVEGLIA = "arg_sveglia"
        /**
         * Passing null opens the screen in new-alarm mode. Passing an alarm opens it for editing a
         * copy.
         */
        fun new(sveglia: Alarm?): AddEditSvegliaFragment {
            val fragment = AddEditSvegliaFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_SVEGLIA, sveglia) }
            return fragment
        }
    }
}
