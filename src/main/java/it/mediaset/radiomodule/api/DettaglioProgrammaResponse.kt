/*
 * Parsed response that holds the programma list and a nullable AnalyticsContext read from the
 * capitalised JSON key "AnalyticsContext".
 */
package it.mediaset.radiomodule.api

import com.google.gson.annotations.SerializedName

data class DettaglioProgrammaResponse(val programma: List<DettaglioProgramma>,
                                      @SerializedName("AnalyticsContext")
                                      val analyticsContext: AnalyticsContext?)
