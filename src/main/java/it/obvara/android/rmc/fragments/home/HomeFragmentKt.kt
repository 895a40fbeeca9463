@file:JvmName("HomeFragmentKt")

package it.obvara.android.rmc.fragments.home

import io.reactivex.Observable

/**
 * Subscribes upstream twice; skip(1) drops the first item the second subscription receives.
 */
internal fun <T> Observable<T>.doOnFirst(onFirstAction: (T) -> Unit): Observable<T> {
  return take(1)
      .doOnNext { onFirstAction(it) }
      .concatWith(
          skip(1)
      )
}
