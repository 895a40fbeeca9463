/*
 * Wraps every activity's context with ViewPump and keeps two CompositeDisposable containers tied
 * to the lifecycle: one renewed in onCreate and disposed in onDestroy, one renewed in onStart and
 * disposed in onStop. Assigning either field disposes the container it replaces.
 */
package it.obvara.android.rmc.activity.common

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.disposables.CompositeDisposable
import it.obvara.android.rmc.application.RMCRadioApplication

open class BaseActivity : AppCompatActivity() {
    /**
     * The cast runs on first access and throws if the application is not an RMCRadioApplication.
     */
    val app: RMCRadioApplication by lazy { application as RMCRadioApplication }
    var onCreateSubscriptions: CompositeDisposable = CompositeDisposable()
        set(value) { field.dispose() ; field = value }
    var onStartSubscriptions: CompositeDisposable = CompositeDisposable()
        set(value) { field.dispose() ; field = value }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreateSubscriptions = CompositeDisposable()
    }

    override fun onDestroy() {
        super.onDestroy()
        onCreateSubscriptions.dispose()
    }

    override fun onStart() {
        super.onStart()
        // Subclasses must add to onStartSubscriptions after super.onStart(), since this line
        // replaces the container.
        onStartSubscriptions = CompositeDisposable()
    }

    override fun onStop() {
        super.onStop()
        // A disposed CompositeDisposable disposes anything added to it later, which is why onStart
        // installs a fresh one.
        onStartSubscriptions.dispose()
    }
}
