/*
 * Gson target holding replica lists under both the replica and repliche keys, plus analytics
 * context.
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

data class ReplicaResponse(
    val replica: List<ProgrammaReplica>? = null,
    val repliche: List<ProgrammaReplica>? = null,
    @SerializedName("AnalyticsContext")
    val analyticsContext: AnalyticsContext?
)
