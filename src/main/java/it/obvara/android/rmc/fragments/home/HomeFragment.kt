/*
 * Home variant of ProgrammaFragment that turns on the logo and latest songs and keeps the header
 * spacer and programme info in step with the now-playing, on-air and current-programme streams.
 * doOnFirst lets onResume track the view on the first on-air emission only.
 */
@file:JvmName("HomeFragmentKt")

package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import it.obvara.android.rmc.R
import it.obvara.android.rmc.view.setGone
import it.mediaset.radiomodule.application.MusicId

class HomeFragment : ProgrammaFragment() {

  companion object {
    fun new() = HomeFragment()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_home_programma, container, false)
  }

  override val showLogo get() = true
  override val showLatestSongs get() = true

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    app.mediaSessionConnection.nowPlaying.observe(viewLifecycleOwner, Observer {
      val id = MusicId.from(it.description.mediaId)
      // The spacer is hidden when the playing item is on air, and also when MusicId.from gives
      // null, since the elvis defaults to true.
      setGone(this@HomeFragment.view!!.findViewById<View>(R.id.viewSpaceForHeaders), id?.isOnAir ?: true)
    })
  }

  override fun onResume() {
    super.onResume()
    onStartSubscriptions.add(
        app.observableOnAir
            .observeOn(AndroidSchedulers.mainThread())
            // the view is tracked only on the first emission
            .doOnFirst { trackView(it.analyticsContext) }
            .subscribe {
              // Only the first on-air entry is shown; an empty list leaves the screen unchanged.
              it.onair.firstOrNull()?.let { onair ->
                update(onair)
              }
            }
    )
    onStartSubscriptions.add(
        app.observableCurrentProgramma
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              programma = it
              update(programma)
            }, {
              it.printStackTrace()
            })
    )
  }
}

/**
 * Passes every item through, running onFirstAction for the first one only; concatWith subscribes
 * to the skip(1) part only after take(1) completes.
 */
internal fun <T> Observable<T>.doOnFirst(onFirstAction: (T) -> Unit): Observable<T> {
  return take(1)
      .doOnNext { onFirstAction(it) }
      .concatWith(
          skip(1)
      )
}
