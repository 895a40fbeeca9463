/*
 * Settings screen that binds its buttons to app-wide state: an autoplay flag, clearing
 * favourite-song notifications after a confirmation dialog, a move to the sleep-timer section, and
 * privacy and cookie policy links. The autoplay switch does not change the flag itself; a click
 * flips the stored value, and a subscription pushes every new value back into the switch.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.BaseBackFragment
import it.obvara.android.rmc.navigation.NavigationManager
import it.mediaset.radiomodule.utils.share.openBrowser
import kotlinx.android.synthetic.main.fragment_impostazioni.*

class ImpostazioniFragment : BaseBackFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_impostazioni, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // autoplay offers get, set and asObservable, so reads, writes and change events all go
        // through this one object.
        val autoplay = app.autoplayEnabled

        switchAutoplay.isChecked = autoplay.get()
        // The whole row is the click target, and only the stored value is changed here; the switch
        // follows through the subscription at the end of this method.
        buttonImpostazioniAutoplay.setOnClickListener {
            autoplay.set(!autoplay.get())
        }

        buttonCancellaNotifiche.setOnClickListener {
            // The dialog needs an activity; the clear call runs only on "Ok", and "Annulla" just
            // closes the dialog.
            AlertDialog.Builder(activity!!)
                    .setTitle("Conferma")
                    .setMessage("Stai eliminando le notifiche per i brani preferiti. Sei sicuro?")
                    .setPositiveButton("Ok") { dialog, which ->
                        app.alertForSongClear(view)
                    }
                    .setNegativeButton("Annulla") { dialog, which ->
                    }
                    .create()
                    .show()
        }

        buttonSetSleepTime.setOnClickListener {
            NavigationManager.that.goSectionSleepTime(app)
        }

        // Without a loaded config the two policy buttons get no listener, so tapping them does
        // nothing.
        if (app.configJson.isSet()) {
            // The URLs are read once, when the view is created, so a config change afterwards does
            // not reach these listeners.
            val privacyPolicy = app.configJson.get().privacy_policy

            buttonPrivacyPolicy.setOnClickListener {
                openBrowser(requireContext(), privacyPolicy)
            }

            val cookiesPolicy = app.configJson.get().cookies_policy

            buttonCookiesPolicy.setOnClickListener {
                openBrowser(requireContext(), cookiesPolicy)
            }
        }

        // Keeps the switch in step with every change of the flag, including the ones made by the
        // toggle above.
        onCreateSubscriptions.add(autoplay.asObservable().subscribe {
            switchAutoplay.isChecked = it
        })
    }

    companion object {
        fun new(): ImpostazioniFragment {
            return ImpostazioniFragment()
        }
    }
}
