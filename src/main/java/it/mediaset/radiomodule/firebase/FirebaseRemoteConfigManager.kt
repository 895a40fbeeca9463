package it.mediaset.radiomodule.firebase

import android.util.Log
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import it.mediaset.lab.analytics.kit.RTILabAnalyticsKit
import it.mediaset.lab.analytics.kit.RTILabAnalyticsKitConfig
import it.mediaset.lab.consent.kit.RTILabConsentKit
import it.mediaset.lab.consent.kit.RTILabConsentKitConfig
import it.mediaset.lab.sdk.RTILabKitBuilder
import it.mediaset.radiomodule.api.AnalyticsContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Class to manage Firebase Remote Config values.
 */
internal class FirebaseRemoteConfigManager private constructor() {

    // Kotlin singleton declaration
    companion object {
        /**
         * Created on first access. Kotlin's default lazy mode gives every caller the same
         * instance, even on concurrent first access.
         */
        val shared: FirebaseRemoteConfigManager by lazy {
            FirebaseRemoteConfigManager()
        }

        /**
         * Remote Config keys whose string values hold the JSON for each kit config.
         */
        private const val RTI_LAB_ANALYTICS_KIT_ID = "rtiLabAnalyticsKit"
        private const val RTI_LAB_CONSENT_KIT_ID = "rtiLabConsentKit"

        private val TAG = FirebaseRemoteConfigManager::class.java.simpleName
    }

    // Firebase remote config instance
    private val remoteConfig = Firebase.remoteConfig

    // Gson instance
    private val gson = Gson()

    // AnalyticsContexts map
    private val analyticsContexts: Map<String, AnalyticsContext>
        by lazy {
            // The anonymous TypeToken subclass keeps the generic Map type at runtime for Gson. The
            // map is parsed once on first use and then cached, so values activated later are not
            // seen.
            object : TypeToken<Map<String, AnalyticsContext>>() {}.type
                .let { gson.fromJson(remoteConfig.getString("analyticsContext"), it) }
        }

    // Flag to check if RemoteConfig values are successfully fetched
    private var _fetched = false

    // Flag to check if already readed values from Firebase and set RTILab kit config
    private var fetchedValues = false

    // Analytics kit configuration object
    var analyticsKit: AnalyticsKitConfig? = null
        private set

    // Consent kit configuration object
    var consentKit: ConsentKitConfig? = null
        private set

    // RTILab kit configurations objects
    private var rtiAnalyticsKit: RTILabAnalyticsKitConfig? = null
    private var rtiConsentKit: RTILabConsentKitConfig? = null

    init {
        // Set up default parameters
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            minimumFetchIntervalInSeconds = 0
        })
    }

    /**
     * Fetch RemoteConfig values.
     *
     * @return True if RemoteConfig values are successfully fetched.
     */
    suspend fun fetchValues(): Boolean {
        // After one successful fetch, later calls return true without fetching again. A failed
        // fetch leaves the flag false, so the next call retries.
        if (_fetched) return true

        // Suspends until Firebase's completion listener runs, then resumes with the fetch result.
        return suspendCoroutine { continuation ->
            remoteConfig.fetchAndActivate().addOnCompleteListener {
                _fetched = it.isSuccessful
                if (it.isSuccessful) {
                    Log.d(TAG, "remoteConfig fetchAndActivate with success")
                } else Log.e(TAG, "remoteConfig fetchAndActivate with error: ${it.exception}")
                continuation.resume(it.isSuccessful)
            }
        }
    }

    /**
     * Generate RTILab kit config builders
     *
     * @return Array of [RTILabKitBuilder]
     */
    @Throws(Exception::class)
    fun generateRTILabKit(): Array<RTILabKitBuilder<*>> {
        // fetchValues() must have succeeded first, otherwise the kit JSON would come from
        // unfetched values.
        if (!_fetched) throw Exception("Call fetchValues() before")

        val builders = mutableListOf<RTILabKitBuilder<*>>()

        val _analyticsKit: AnalyticsKitConfig? = valueFor(
            RTI_LAB_ANALYTICS_KIT_ID,
            AnalyticsKitConfig::class.java
        )
        val _consentKit: ConsentKitConfig? = valueFor(
            RTI_LAB_CONSENT_KIT_ID,
            ConsentKitConfig::class.java
        )

        // Both configs are required. If either is missing, nothing is returned and the call
        // throws. The analytics builder is always added before the consent builder.
        if (_analyticsKit != null && _consentKit != null) {
            builders.add(
                RTILabKitBuilder(
                    RTILabAnalyticsKit::class.java,
                    Single.just(_analyticsKit.getKitConfig())
                )
            )
            builders.add(
                RTILabKitBuilder(
                    RTILabConsentKit::class.java,
                    Single.just(_consentKit.getKitConfig())
                )
            )
        } else throw Exception("Missing kit configs")
        return builders.toTypedArray()
    }

    /**
     * Search into remote config and transform string value to n object of a given type.
     *
     * @param [Data] Type of expected value.
     * @param key Key to search in remote config.
     * @param ofType Class of expected object.
     * @return Object of the given type or null.
     */
    fun <Data> valueFor(key: String, ofType: Class<Data>): Data? =
        gson.fromJson(remoteConfig.getString(key), ofType)

    /**
     * Get analytics context from key.
     *
     * @param key Key to search.
     * @return [AnalyticsContext] object.
     */
    fun analyticsContextFor(key: String): AnalyticsContext? = analyticsContexts[key]

    /**
     * Gat remote config stored string value for a given key.
     *
     * @param key Key to search.
     * @return String value.
     */
    fun getString(key: String): String = remoteConfig.getString(key)
}
