/*
 * Starts both kits from inline config JSON and checks what the Nielsen AppSdk and the Tealium
 * instance record as sent. The analytics config sets keys for each library under a dotted prefix.
 * Both kits must report ready before the Nielsen metadata call and the page views that follow.
 */
package it.mediaset.lab.analytics.kit

import com.google.gson.Gson
import com.nielsen.app.sdk.AppSdk
import com.tealium.library.Tealium
import io.reactivex.Single
import it.mediaset.lab.consent.kit.RTILabConsentKit
import it.mediaset.lab.sdk.RTILabKitBuilder
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.radiomodule.api.AnalyticsContext
import it.mediaset.radiomodule.firebase.AnalyticsKitConfig
import it.mediaset.radiomodule.firebase.ConsentKitConfig
import it.mediaset.radiomodule.utils.AnalyticsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RTILabAnalyticsKitTest {

    @Test
    fun bothKitsStartFromTheRemoteConfigAndAPageViewReachesTealiumWithThePageContext() {
        val gson = Gson()
        // comscore.labels is itself a JSON string nested inside the config JSON, hence the escaped
        // quotes.
        val analytics = gson.fromJson("""{"comscore.enabled":true,"comscore.publisherId":"p1","comscore.publisherSecret":"s1",
            "comscore.labels":"{\"c1\":\"2\"}","comscore.debug":false,"krux.siteId":"AbCdEf12","krux.debug":false,
            "nielsen.sfCode":"eu","nielsen.appId":"N1","nielsen.enabled":true,"nielsen.videoEnabled":false,"nielsen.debug":false,
            "tealium.account":"acc","tealium.profile":"prof","tealium.environment":"dev","tealium.debug":false,
            "area":"radio","aggregate":"rmc","platform":"app","publisher":"mediaset","property":"rmc-android"}""",
            AnalyticsKitConfig::class.java).getKitConfig()
        val consent = gson.fromJson("""{"gdprEnabled":true,"siteId":"42","cookiePolicyId":"7"}""", ConsentKitConfig::class.java).getKitConfig()
        RTILabSDK.with(RuntimeEnvironment.getApplication(), true,
            RTILabKitBuilder(RTILabAnalyticsKit::class.java, Single.just(analytics)),
            RTILabKitBuilder(RTILabConsentKit::class.java, Single.just(consent)))
        // ready() completes only once the config Single has delivered, so both kits are confirmed
        // started before any call that needs them.
        RTILabAnalyticsKit.getInstance().ready().test().assertComplete()
        RTILabConsentKit.getInstance().ready().test().assertComplete()
        RTILabAnalyticsKit.getInstance().loadNielsenStaticMetadata("main_app", "Home_RMC_Android")
        // The metadata call is recorded as a JSON string whose assetid is the first argument.
        assertTrue(AppSdk.sent.last().contains("\"assetid\":\"main_app\""))

        val page = AnalyticsContext("home", "Home RMC", "radio", "onair", null, "p-1", "https://www.radio-site.example/", "page")
        AnalyticsHelper.shared.trackView(page)
        // The same page is tracked twice, yet single() below expects exactly one Tealium view: a
        // repeated context yields one view.
        AnalyticsHelper.shared.trackView(page)

        val view = Tealium.getInstance(TealiumVideoAnalytics.INSTANCE_NAME).sent.single()
        assertTrue(view, view.startsWith("view Home RMC {"))
        // user_logged_in is expected as "no-loggato" even though no login state is set in this
        // test.
        for (pair in listOf("pageSection=radio", "pageSubsection=onair", "contentId=p-1", "pageType=home", "publisher=mediaset", "user_logged_in=no-loggato")) {
            assertTrue("$pair in $view", view.contains(pair))
        }
        assertEquals(page, AnalyticsHelper.shared.lastAnalyticsContext)
    }
}
