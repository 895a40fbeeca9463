/*
 * Same fields as ReplicaResponse in another order; analyticsContext has no default, so Kotlin
 * callers must pass it.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

data class ReplicheListResponse(
    val repliche: List<ProgrammaReplica>? = null,
    val replica: List<ProgrammaReplica>? = null,
    @SerializedName("AnalyticsContext")
    val analyticsContext: AnalyticsContext?
)
