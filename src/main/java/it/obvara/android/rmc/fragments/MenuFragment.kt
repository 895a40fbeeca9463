/*
 * Side-menu screen: every section row and the settings, login, logout and close controls send
 * their taps through one click handler to the navigation manager, keyed by view id. While started,
 * it shows the live favourites count and listens to the app config. On each config it starts a
 * user subscription from the lab SDK that hides the login and logout rows. The config stream ends
 * with onStartSubscriptions at onStop, while the user subscription is held apart in
 * configDisposable and disposed there separately.
 */
package it.obvara.android.rmc.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.navigation.NavigationManager
import it.obvara.android.rmc.view.setVisibleOrGone
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.lab.sdk.UserEvent
import it.mediaset.radiomodule.api.ConfigJson

class MenuFragment: BaseFragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    /**
     * All eighteen controls share this fragment as listener, so onClick receives every tap and
     * tells them apart only by view id.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.sectionMenuHome).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuPalinsesto).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuRepliche).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuPodcast).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuPlaylist).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuWebRadio).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuFoto).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuVideo).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuRMCTv).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuNews).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuConcorsi).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuSveglia).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuContatti).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.sectionMenuPreferiti).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.sectionMenuImpostazioni).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.sectionMenuLogin).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.sectionMenuLogout).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.sectionMenuClose).setOnClickListener(this)
    }

    /**
     * Null is not true, so BaseFragment gives this view no bottom padding for the player widget.
     */
    override val paddingForPlayerWidget: Boolean? = null

    override fun onStart() {
        super.onStart()
        // Each emission of the favourites collection rewrites the badge with its size; for
        // example, three favourites show 3.
        onStartSubscriptions.add(app.observableFavourites.subscribe {
            requireView().findViewById<TextView>(R.id.textMenuFavouriteNum).text = it.size().toString()
        })
        // The login row is hidden at once, before any config or user event arrives.
        setVisibleOrGone(requireView().findViewById(R.id.sectionMenuLogin), false)
        // Config is handled on the main thread, and config errors are ignored. Each config
        // emission replaces the user subscription of the one before; the last one ends at onStop.
        onStartSubscriptions.add(app.configJson.asObservable().observeOn(AndroidSchedulers.mainThread())
            .subscribe({ configJson: ConfigJson ->
                configDisposable?.dispose()
                // The user stream is subscribed on the io scheduler and observed on the main
                // thread, so requireView in its callbacks runs on the main thread.
                configDisposable = RTILabSDK.getRTILabContext().user().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ event: UserEvent? ->
                        setVisibleOrGone(requireView().findViewById(R.id.sectionMenuLogin), false)
                        // Any user event, null included, hides both the login and logout rows.
                        setVisibleOrGone(requireView().findViewById(R.id.sectionMenuLogout), false)
                    }, {
                        // A user stream error hides only the login row and leaves the logout row's
                        // visibility as it was.
                        setVisibleOrGone(requireView().findViewById(R.id.sectionMenuLogin), false)
                    })
            }) { throwable: Throwable? -> })
    }

    override fun onStop() {
        super.onStop()
        // The user subscription is not in onStartSubscriptions, so it is disposed here; otherwise
        // it would keep running after the fragment stops.
        configDisposable?.dispose()
    }


    /**
     * A null view falls back to the home section.
     */
    override fun onClick(v: View?) = NavigationManager.that.goSection(app, v?.id ?: R.id.sectionMenuHome)


    /**
     * Holds only the latest user subscription, and only this class can assign it.
     */
    var configDisposable: Disposable? = null
        private set
}
