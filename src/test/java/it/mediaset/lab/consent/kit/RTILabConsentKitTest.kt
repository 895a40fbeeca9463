/*
 * Checks the consent kit's dialog, what it publishes to the SDK context, and that the answer
 * persists across a restart. start rebuilds the SDK with a consent config, answerOnFirstStart
 * shows the dialog and clicks one button, and restart builds the SDK again to check the stored
 * answer is reused. restart must follow answerOnFirstStart, because it proves no new dialog
 * appeared by comparing against the first one. The last test gives a config that never arrives and
 * checks that the kit refuses to ask.
 */
package it.mediaset.lab.consent.kit

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.google.gson.Gson
import io.reactivex.Single
import it.mediaset.lab.sdk.RTILabConsentInfo
import it.mediaset.lab.sdk.RTILabKit
import it.mediaset.lab.sdk.RTILabKitBuilder
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.radiomodule.firebase.ConsentKitConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RTILabConsentKitTest {

    /**
     * One activity per test instance hosts every dialog the kit shows.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Starts the SDK as the app does, from the remote config's consent kit JSON. */
    private fun start(config: Single<RTILabConsentKitConfig> = Single.just(Gson().fromJson(
        """{"cookiePolicyId":"7","siteId":"42","gdprEnabled":true,"googleAds":true,"acceptIfDismissed":true,
           "cssContent":"https://cdn.example/cmp.css","csVersion":"3","applyStyles":false,"jsonContent":"{}",
           "forceConsent":false,"preventDismiss":false,"skipNotice":false}""",
        ConsentKitConfig::class.java).getKitConfig())): RTILabConsentKit {
        RTILabSDK.with(RuntimeEnvironment.getApplication(), true, RTILabKitBuilder(RTILabConsentKit::class.java, config))
        return RTILabConsentKit.getInstance()
    }

    /**
     * Returns the values consentInfo has emitted up to this call; the list is empty before any
     * answer.
     */
    private fun published(): List<RTILabConsentInfo> = RTILabSDK.getRTILabContext().consentInfo().test().values()

    /** First start: nothing is published, the dialog shows, the click is published. */
    private fun answerOnFirstStart(button: Int): Pair<RTILabConsentInfo, AlertDialog> {
        val kit = start()
        kit.ready().test().assertComplete()
        // Nothing is published before the user answers.
        assertEquals(emptyList<RTILabConsentInfo>(), published())
        kit.askConsent(activity).test().assertComplete()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(button).performClick()
        // Idling the main looper lets the click's handling run before published() is read.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if the click published no info or more than one.
        return published().single() to dialog
    }

    /** Restart: the stored answer is published at once and no dialog shows. */
    private fun restart(previousDialog: AlertDialog): RTILabConsentInfo {
        val kit = start()
        kit.askConsent(activity).test().assertComplete()
        // The latest dialog is still the one from the first start, which proves askConsent showed
        // nothing new.
        assertSame(previousDialog, ShadowAlertDialog.getLatestAlertDialog())
        return published().single()
    }

    @Test
    fun acceptIsPublishedWithConsentStringAndPurposesAndSurvivesARestart() {
        val (info, dialog) = answerOnFirstStart(DialogInterface.BUTTON_POSITIVE)
        assertTrue(info.hasConsent())
        assertTrue(info.consentString().startsWith("C"))
        // One digit per purpose, so "1111111111" matches the map of purposes 1 to 10 all true.
        assertEquals("1111111111", info.purposeString())
        assertEquals((1..10).associateWith { true }, info.purposesMap())
        val again = restart(dialog)
        assertTrue(again.hasConsent())
        // The restarted kit republishes the same consent string it stored on the first answer.
        assertEquals(info.consentString(), again.consentString())
    }

    @Test
    fun refuseIsPublishedWithoutConsentAndSurvivesARestart() {
        val (info, dialog) = answerOnFirstStart(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(info.hasConsent())
        // Refusing gives ten zeros, and the map holds false for purpose 1.
        assertEquals("0000000000", info.purposeString())
        assertFalse(info.purposesMap()[1]!!)
        assertFalse(restart(dialog).hasConsent())
    }

    @Test
    fun aKitWhoseConfigHasNotArrivedIsNotReadyAndDoesNotAsk() {
        // Single.never() keeps the config from ever arriving, so ready() never completes.
        val kit = start(Single.never())
        kit.ready().test().assertNotComplete()
        // Asking before ready fails with NotReadyException instead of showing a dialog, which the
        // null check below confirms.
        kit.askConsent(activity).test().assertError(RTILabKit.NotReadyException::class.java)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
