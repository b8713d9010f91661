/*
 * Declares the panel's HTTP API as Retrofit calls on player_api.php, each sending username,
 * password and device_id as query parameters, and an object that hands out implementations of it.
 * The action query picks which list the panel returns. RetrofitClient keeps one Retrofit instance
 * and reuses it while its base URL still matches AppConfig.SERVER_URL. Each read of api yields a
 * new XtreamApi proxy. When the returned Calls are enqueued, their callbacks are posted to the
 * main looper.
 */
package uptv.team.uptvplayer.data

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface XtreamApi {
    /**
     * login and getPanelInfo send the same request with the same parameters. Only the type the
     * JSON is parsed into differs.
     */
    @GET("player_api.php")
    fun login(@Query("username") user: String, @Query("password") pass: String, @Query("device_id") deviceId: String): Call<XtreamLoginResponse>

    @GET("player_api.php")
    fun getPanelInfo(@Query("username") user: String, @Query("password") pass: String, @Query("device_id") deviceId: String): Call<XtreamPanelResponse>

    @GET("player_api.php?action=get_live_categories")
    fun getLiveCategories(@Query("username") user: String, @Query("password") pass: String, @Query("device_id") deviceId: String): Call<List<XtreamCategory>>

    @GET("player_api.php?action=get_live_streams")
    fun getLiveStreams(@Query("username") user: String, @Query("password") pass: String, @Query("device_id") deviceId: String): Call<List<XtreamStream>>

    @GET("player_api.php?action=get_vod_categories")
    fun getVodCategories(@Query("username") user: String, @Query("password") pass: String, @Query("device_id") deviceId: String): Call<List<XtreamCategory>>

    @GET("player_api.php?action=get_vod_streams")
    fun getVodStreams(@Query("username") user: String, @Query("password") pass: String, @Query("device_id") deviceId: String): Call<List<XtreamVodStream>>

    @GET("player_api.php?action=get_series_categories")
    fun getSeriesCategories(@Query("username") user: String, @Query("password") pass: String, @Query("device_id") deviceId: String): Call<List<XtreamCategory>>

    @GET("player_api.php?action=get_series")
    fun getSeries(@Query("username") user: String, @Query("password") pass: String, @Query("device_id") deviceId: String): Call<List<XtreamSeries>>

    /**
     * Unlike the other calls, the action name is an argument here, so the caller must pass it
     * together with series_id.
     */
    @GET("player_api.php")
    fun getSeriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("device_id") deviceId: String,
        @Query("action") action: String,
        @Query("series_id") seriesId: Int
    ): Call<XtreamSeriesInfoResponse>
}

object RetrofitClient {
    private var retrofit: Retrofit? = null
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * Rebuilt when AppConfig.SERVER_URL has changed, so the next request goes to the new address.
     */
    val api: XtreamApi
        get() {
            val baseUrl = AppConfig.SERVER_URL.trimEnd('/') + "/"
            // The cached instance is reused only if its base URL string equals the normalised one.
            // Otherwise a new instance is built and replaces the cache.
            val current = retrofit?.takeIf { it.baseUrl().toString() == baseUrl }
                ?: Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks touch views, so they run on the main thread on every host.
                    .callbackExecutor { mainThread.post(it) }
                    .build()
                    .also { retrofit = it }
            // create returns a fresh proxy on every call, backed by the shared instance and its
            // converter and callback executor.
            return current.create(XtreamApi::class.java)
        }
}
