/*
 * Gson fills this flat holder from a configuration JSON object, and each @SerializedName ties a
 * dotted JSON key such as "shinystat.server" to an underscore-named property, since a dot cannot
 * appear in a plain Kotlin identifier. No methods act on the values here: the class only carries
 * them to the code that reads them after parsing.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use, which leaves "" or false for any key missing from the JSON; the types stay nullable, so
 * readers must still handle null.
 */
data class ConfigJson (
        @SerializedName("app.privacy.policy")
        val privacy_policy: String? = "",
        @SerializedName("app.cookies.policy")
        val cookies_policy: String? = "",
        @SerializedName("shinystat.server")
        val shinystat_server: String? = "",
        @SerializedName("shinystat.debug")
        val shinystat_debug: Boolean? = false,
        @SerializedName("shinystat.script")
        val shinystat_script: String? = "",
        @SerializedName("shinystat.user")
        val shinystat_user: String? = "",
        @SerializedName("shinystat.app")
        val shinystat_app: String? = "",
        @SerializedName("webtrekk.url")
        val webtrekk_url: String? = "",
        @SerializedName("flurry.id")
        val flurry_id: String? = "",
        @SerializedName("rti.pn.appId")
        val rti_pn_appId: String? = "",
        @SerializedName("webtrekk.id")
        val webtrekk_id: String? = "",
        @SerializedName("app.menu")
        val app_menu: String? = "",
        @SerializedName("rti.lab.facebook.appId")
        val rti_lab_facebook_appId: Boolean? = false,
        @SerializedName("rti.lab.firebase.apiKey")
        val rti_lab_firebase_apiKey: Boolean? = false,
        @SerializedName("rti.lab.firebase.applicationId")
        val rti_lab_firebase_applicationId: Boolean? = false,
        @SerializedName("rti.pn.development")
        val rti_pn_development: Boolean? = false,
        @SerializedName("rti.pn.senderId")
        val rti_pn_senderId: String? = "",
        @SerializedName("obleno.installationId")
        val obleno_installationId: String? = "",
        @SerializedName("obleno.playerId")
        val obleno_playerId: String? = "",
        @SerializedName("obleno.server")
        val obleno_server: String? = "",
        @SerializedName("obleno.zoneId")
        val obleno_zoneId: String? = ""
)
