/*
 * Shows a contacts screen whose image buttons each hand the user to another app through an Intent:
 * three open web pages through openLink, one opens the dialer, one opens an email chooser with a
 * prefilled recipient and subject, and one delegates to NavigationManager.sendSms. Listeners are
 * attached in onViewCreated, so every button id must exist in fragment_contatti or setting its
 * listener throws.
 */
package it.obvara.android.rmc.fragments.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.BaseBackFragment
import it.obvara.android.rmc.navigation.NavigationManager

class ContattiFragment : BaseBackFragment() {

  companion object {
    fun new() = ContattiFragment()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_contatti, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<ImageView>(R.id.buttonContattiTwitter).setOnClickListener {
      openLink("https://twitter.com/example_station")
    }

    view.findViewById<ImageView>(R.id.buttonContattiInstagram).setOnClickListener {
      openLink("https://www.instagram.com/example_station/")
    }

    view.findViewById<ImageView>(R.id.buttonContattiFacebook).setOnClickListener {
      openLink("https://www.facebook.com/example_station")
    }

    view.findViewById<ImageView>(R.id.buttonContattiCall).setOnClickListener {
      // ACTION_DIAL only fills in the number in the dialer; the user still places the call, so no
      // call permission is needed.
      val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100"))
      startActivity(callIntent)
    }

    view.findViewById<ImageView>(R.id.buttonContattiMail).setOnClickListener {
      val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@station.example", null))
      intent.putExtra(Intent.EXTRA_SUBJECT, "Alla redazione")
      intent.putExtra(Intent.EXTRA_TEXT, "")
      startActivity(Intent.createChooser(intent, "Manda email..."))
    }

    view.findViewById<ImageView>(R.id.buttonContattiWhattsapp).setOnClickListener {
      NavigationManager.that.sendSms(app)
    }
  }

  /**
   * Starts the browser or app only when a context exists and some activity resolves the
   * ACTION_VIEW intent; otherwise the click is silently ignored, so startActivity never throws
   * ActivityNotFoundException here.
   */
  private fun openLink(url: String) {
    val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    val packageManager = context?.packageManager
    if (packageManager != null && urlIntent.resolveActivity(packageManager) != null) {
      startActivity(urlIntent)
    }
  }
}
