/*
 * Wraps the radio API for one app. Each list method passes api_app, plus any given id, to the
 * matching API call and returns that Observable unchanged. Gson, ApiController and API are each
 * built lazily on first use, so constructing the controller does no setup work. init merges three
 * startup requests into one Init.
 */
package it.mediaset.radiomodule.api

import android.content.Context

import com.google.gson.Gson

import io.reactivex.Observable

class MediasetRadioAPIController(private val context: Context, val config_env: String, val config_app_id: String, val config_version_name: String, val api_endpoint: String, val api_app: String) {
    val gson: Gson by lazy {
        buildGson()
    }
    /**
     * Created on the first access of api, and creating it first triggers buildGson through gson.
     */
    val apiController: ApiController by lazy {
        ApiController(context, api_endpoint, gson)
    }

    val api: API by lazy {
        apiController.api
    }

    fun init(): Observable<Init> {
        // combineLatest emits nothing until all four sources have emitted, then emits an Init each
        // time any source emits again. The constant true source's value is ignored by the
        // combiner. An error from any request ends the combined stream with that error.
        return Observable.combineLatest(
            api.onAir(api_app),
            api.palinsesto(api_app),
            api.configJson(config_env, config_app_id, config_version_name),
            Observable.just(true))
            { onAirResponse,
              palinsensoResponse,
              jsonConfig,
              notifi ->
                Init(
                    onAir = onAirResponse,
                    configJson = jsonConfig,
                    palinsesto = palinsensoResponse
                )
            }
    }

    fun podcastList(): Observable<PodcastAudioListResponse> {
        return api.podcastList(api_app)
    }

    fun replicheList(): Observable<ReplicheListResponse> {
        return api.repliche(api_app)
    }

    fun webradioList(): Observable<WebRadioListResponse> {
        return api.webRadioList(api_app)
    }

    fun podcastAudioList(programmaId : String): Observable<PodcastAudioResponse> {
        return api.podcastAudioList(api_app, programmaId)
    }

    fun playlistList(): Observable<PlaylistsResponse> {
        return api.playlistList(api_app)
    }

    fun playlistAudioList(playlistId : String): Observable<PlaylistResponse> {
        return api.playlist(api_app, playlistId)
    }

    fun replicheAudioList(programmaId: String): Observable<ReplicaResponse> {
        return api.replica(api_app, programmaId)
    }

    /**
     * As an inner class, each Init keeps a reference to the controller that created it.
     */
    inner class Init(val onAir: OnAirResponse, val configJson: ConfigJson, val palinsesto: PalinsenstoListResponse)
}
