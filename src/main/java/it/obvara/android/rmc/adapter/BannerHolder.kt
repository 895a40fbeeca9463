/*
 * Holds one banner row. loadAd empties bannerContainer, asks AdvProvider.shared for a banner view
 * and, if one comes back, attaches the listener and shows it.
 */
package it.obvara.android.rmc.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import it.obvara.android.rmc.R
import it.obvara.android.rmc.util.AdvProvider
import it.mediaset.radiomodule.firebase.AdUnitKey
import kotlinx.android.extensions.LayoutContainer

class BannerHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    /** The banner index whose ad this holder was last asked to show. */
    var banner: Int? = null

    fun loadAd(adUnitKey: AdUnitKey, pageUrl: String?, listener: AdListener) {
        // Clearing comes first so that a recycled holder never keeps showing its previous banner.
        containerView.findViewById<ViewGroup>(R.id.bannerContainer).let { container ->
                container.removeAllViews()
                // If there is no shared provider or no view comes back, the container stays empty
                // and the listener never gets a result.
                AdvProvider.shared?.requestBanner(containerView.context, adUnitKey, pageUrl)?.let { adView ->
                    adView.adListener = listener
                    container.addView(adView)
                }
        }
    }
}
