package it.obvara.android.rmc.activity

import android.app.Activity
import android.app.AlertDialog
import androidx.fragment.app.Fragment
import it.obvara.android.rmc.application.RMCRadioApplication
import it.obvara.android.rmc.host.PlaybackHost
import it.obvara.android.rmc.host.ServiceHost
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts MainActivity under the host as the app starts: the real RMCRadioApplication against the
 * stand-in server, MediaPlaybackService bound, the splash MainActivity starts run until it
 * finishes and its result handed back. Run the test under
 * `@Config(shadows = [ShadowPassThroughMediaController::class, ShadowRealtimeAudioTrack::class])`
 * and start the server in `@BeforeClass` (`StubServer.ensureStarted()`): the application is
 * created before each test and fetches its remote config at once.
 */
object MainHost {
    val app get() = RuntimeEnvironment.getApplication() as RMCRadioApplication

    fun start(beforeLaunch: () -> Unit = {}): MainActivity {
        ServiceHost.giveDeviceId(app)
        PlaybackHost.bind(app)
        beforeLaunch()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val splash = shadowOf(main).nextStartedActivityForResult
        val splashActivity = Robolectric.buildActivity(SplashActivity::class.java, splash.intent).setup().get()
        runUntil { splashActivity.isFinishing }
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_CANCELED, null)
        return main
    }

    /**
     * Waits for the consent prompt that MainActivity asks for a second after its data loaded (on a
     * coroutine: a test that loads the main screen waits for it, or it shows in the next test).
     */
    fun consentPrompt(): AlertDialog {
        runUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Opens a section as a navigation command would, and returns the fragment it put on top (null if none). */
    fun open(main: MainActivity, sectionId: Int, data: Any? = null): Fragment? {
        main.changeSection(sectionId, data)
        PlaybackHost.idleMain()
        return main.supportFragmentManager.run { findFragmentByTag((backStackEntryCount - 1).toString()) }
    }

    /** Steps the main looper with the wall clock until cond holds; fails after 20 s. */
    fun runUntil(cond: () -> Boolean) = check(PlaybackHost.runUntil(cond, null, 20_000)) { "timed out" }
}
