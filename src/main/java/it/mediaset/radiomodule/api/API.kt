/*
 * Declares the HTTP GET endpoints that Retrofit turns into calls, each returning an RxJava
 * Observable of a parsed response type. Most calls put the caller's app value into a shared widget
 * path and pass ids, slugs or paging as query parameters. The notification calls instead send a
 * token with action and category values. Paths beginning with a slash resolve against the host of
 * the Retrofit base URL and replace any path the base URL carries, while configJson and
 * newsForCategoryLink can reach any host.
 */
package it.mediaset.radiomodule.api

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface API {
    /**
     * An absolute URL here overrides the Retrofit base URL, so this call always goes to this host.
     */
    @GET("http://device.radioconfig.example/{env}/app/{appId}/{version}/config.json")
    fun configJson(@Path("env") env:String, @Path("appId") appId:String, @Path("version") version:String): Observable<ConfigJson>

    /**
     * The fixed v=2 query is part of the path template, so every onAir request carries it.
     */
    @GET("/custom_widget/finelco/{app}/getProgrammaOnAir.jsp?v=2")
    fun onAir(@Path("app") app:String): Observable<OnAirResponse>

    @GET("/custom_widget/finelco/{app}/getClassifiche.jsp")
    fun playlistList(@Path("app") app:String): Observable<PlaylistsResponse>

    /**
     * Retrofit appends the id query after the action already in the path, so app x with id 7
     * requests .../x/getClassifica.jsp?action=getClassifica&id=7.
     */
    @GET("/custom_widget/finelco/{app}/getClassifica.jsp?action=getClassifica")
    fun playlist(@Path("app") app:String, @Query("id") id:String):Observable<PlaylistResponse>

    @GET("/custom_widget/finelco/{app}/getGallery.jsp?action=getGallery")
    fun gallery(@Path("app") app:String, @Query("id") id:String):Observable<GalleryResponse>

    @GET("/custom_widget/finelco/{app}/getPalinsestoList.jsp")
    fun palinsesto(@Path("app") app:String):Observable<PalinsenstoListResponse>

    @GET("/custom_widget/finelco/{app}/getWebRadioList.jsp")
    fun webRadioList(@Path("app") app:String):Observable<WebRadioListResponse>

    /**
     * All four values go out as required query strings on a GET.
     */
    @GET(value = "/webservices/notification/create_token.jsp")
    fun notificationCreateToken(@Query("token") token:String, @Query("device") device:String, @Query("channel_id") channel_id:String, @Query("app_id") app_id:String):Observable<NotificationCreateResponse>

    @GET(value = "/webservices/notification/preferences.jsp")
    fun notificationPreferences(@Query("token") token:String, @Query("action") action:String, @Query("category") category:String, @Query("custom") custom:String):Observable<NotificationPreferenceResponse>

    /**
     * Here the action is fixed in the path, unlike notificationPreferences where the caller
     * supplies it, and the body is parsed as a list of preference entries.
     */
    @GET(value = "/webservices/notification/preferences.jsp?action=list")
    fun notificationPreferencesList(@Query("token") token:String):Observable<List<NotificationPreferenceResponse>>

    @GET(value = "/webservices/notification/preferences.jsp?action=clean")
    fun notificationPreferencesClean(@Query("token") token:String, @Query("category") category:String):Observable<NotificationPreferenceResponse>

    @GET(value = "/custom_widget/finelco/{app}/getVideo.jsp?action=getVideo")
    fun video(@Path("app") app:String, @Query("id") id:String):Observable<VideoResponse>

    /**
     * Kotlin callers that omit paging get page 1 with 20 items, and the page size is sent under
     * the x_pag key.
     */
    @GET(value = "/custom_widget/finelco/{app}/getVideoList.jsp")
    fun videoList(@Path("app") app:String, @Query("page") page:Int = 1, @Query("x_pag") pageSize:Int = 20):Observable<VideoListResponse>

    @GET(value = "/custom_widget/finelco/{app}/getGalleryList.jsp")
    fun galleryList(@Path("app") app:String, @Query("page") page:Int = 1, @Query("x_pag") pageSize:Int = 20):Observable<GalleryListResponse>

    @GET(value = "/custom_widget/finelco/{app}/getNewsCategoryList.jsp")
    fun newsCategories(@Path("app") app:String):Observable<NewsCategoryListResponse>

    /**
     * The whole address comes from the caller: an absolute URL is used as given, and a relative
     * one is resolved against the base URL.
     */
    @GET()
    fun newsForCategoryLink(@Url url:String): Observable<NewsListResponse>

    @GET(value = "/custom_widget/finelco/{app}/getPodcastAudioList.jsp")
    fun podcastList(@Path("app") app:String):Observable<PodcastAudioListResponse>

    /**
     * Same endpoint as `repliche`, asked for one programme's `slug`, and the response type differs.
     */
    @GET(value = "/custom_widget/finelco/{app}/getReplicheList.jsp")
    fun replica(@Path("app") app:String, @Query("slug") slug:String):Observable<ReplicaResponse>

    @GET(value = "/custom_widget/finelco/{app}/getReplicheList.jsp")
    fun repliche(@Path("app") app:String):Observable<ReplicheListResponse>

    /**
     * The argument named id is sent under the slug query key.
     */
    @GET(value = "/custom_widget/finelco/{app}/getPodcastAudio.jsp")
    fun podcastAudioList(@Path("app") app:String, @Query("slug") id:String):Observable<PodcastAudioResponse>

    @GET(value = "/custom_widget/finelco/{app}/getProgramma.jsp?action=getProgramma")
    fun dettaglioProgramma(@Path("app") app:String, @Query("id") id:String):Observable<DettaglioProgrammaResponse>
}
