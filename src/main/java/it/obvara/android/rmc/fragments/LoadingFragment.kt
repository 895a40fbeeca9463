/*
 * Base for back-navigable screens that load data on every start: onStart runs the subclass's
 * loader, shows the loading state, passes the result to the subclass's callback on the main
 * thread, then switches the screen to its data or error state. The load subscription sits in
 * onStartSubscriptions, so it ends at onStop.
 */
package it.obvara.android.rmc.fragments

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import it.obvara.android.rmc.R
import it.obvara.android.rmc.view.LoadingProgressScreen

abstract class LoadingFragment<Data> : BaseBackFragment() {

    /**
     * loadFunction is force-unwrapped, so it must return non-null whenever loading starts; a null
     * loadedFunction still switches to the data state.
     */
    abstract fun loadFunction(): (() -> Observable<Data>)?
    abstract fun loadedFunction(): ((Data) -> Unit)?

    private val progressLoadingScreen: LoadingProgressScreen? get() = view?.findViewById<LoadingProgressScreen>(R.id.loadingProgressScreen)

    private fun loadData(showProgress: Boolean) {
        if (showProgress) {
            progressLoadingScreen?.showLoading()
        }
        // Retry starts a full load with the loading state and adds one more subscription to the
        // same group.
        progressLoadingScreen?.setOnRetryListener { loadData(true) }
        onStartSubscriptions.add(
            loadFunction()!!.invoke()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    loadedFunction()?.invoke(data)
                    showData()
                }, {
                    it.printStackTrace()
                    showError()
                })
        )
    }

    protected fun loadDataNoProgress() {
        loadData(false)
    }

    protected fun showData() {
        progressLoadingScreen?.showData()
    }

    protected fun showError() {
        progressLoadingScreen?.showError("Errore nel caricamento")
    }

    protected fun showLoading(){
        progressLoadingScreen?.showLoading()
    }

    protected fun showError(error: String) {
        progressLoadingScreen?.showError(error)
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart so the subscription lands in the new group rather than the one
        // disposed at the last onStop.
        loadData(true)
    }
}
