package it.obvara.android.rmc.view

import it.obvara.android.rmc.fragments.LoadingFragment

/**
 * A screen that loads its data and has a back button: LoadingFragment is a BaseBackFragment.
 */
typealias LoadingBackFragment<Data> = LoadingFragment<Data>
