package it.obvara.android.rmc.activity

import android.os.Bundle
import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import it.obvara.android.rmc.R
import it.obvara.android.rmc.activity.common.BaseActivity
import it.mediaset.radiomodule.application.RadioApplication
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity() {
    private val rtiSDKInitialized: PublishSubject<Boolean> = PublishSubject.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_splash)
        Log.w("SplashActivity", "onCreate()")
    }

    override fun onStart() {
        super.onStart()
        Log.w("SplashActivity", "onStart()")

        // Subscribe here before forwarding the application's signal, since a PublishSubject does
        // not replay an early emission. Finishing waits one second, an error from the SDK start
        // finishes at once; both are disposed in onStop.
        onStartSubscriptions.add(
            rtiSDKInitialized
                .delay(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this.finish() }, { this.finish() })
        )

        (application as? RadioApplication)?.rtiSDKInitialized?.let {
            // Without a RadioApplication signal, nothing is ever emitted and the splash stays
            // open.
            onStartSubscriptions.add(
                it.subscribeOn(Schedulers.io())
                .subscribe(
                    { rtiSDKInitialized.onNext(it) },
                    { rtiSDKInitialized.onError(it) }
                )
            )
        }
    }

    /**
     * Back is ignored so the splash cannot be left early.
     */
    override fun onBackPressed() {}

}
