/*
 * Wires the layout's back button to the hosting activity's back handling; if the fragment has no
 * activity, the tap does nothing.
 */
package it.obvara.android.rmc.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import it.obvara.android.rmc.R

open class BaseBackFragment : BaseFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.buttonBack).setOnClickListener {
            activity?.onBackPressed()
        }
    }
}
