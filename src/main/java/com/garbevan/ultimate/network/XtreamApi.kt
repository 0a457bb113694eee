/*
 * Declares the calls to one player_api.php, each picked by a fixed action query in its path plus
 * the username and password sent on every call. Methods return Call objects, so nothing is sent
 * until the caller runs execute or enqueue. Retrofit joins the fixed action to the @Query values:
 * getVodInfo("u", "p", 7) requests
 * player_api.php?action=get_vod_info&username=u&password=p&vod_id=7.
 */
package com.garbevan.ultimate.network

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The IPTV server's player_api.php. Without an action it is the login; the two live lists go
 * through LiveCatalogConverterFactory. A null category_id is left out of the request.
 */
interface XtreamApi {
    @GET("player_api.php")
    fun login(@Query("username") username: String, @Query("password") password: String): Call<LoginResponse>

    /**
     * This marker is what the converter added first in RetrofitClient can look for to pick these
     * two methods.
     */
    @LiveCatalogResponse
    @GET("player_api.php?action=get_live_categories")
    fun getLiveCategories(@Query("username") username: String, @Query("password") password: String): Call<List<Category>>

    @LiveCatalogResponse
    @GET("player_api.php?action=get_live_streams")
    fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): Call<List<LiveChannel>>

    @GET("player_api.php?action=get_vod_categories")
    fun getVodCategories(@Query("username") username: String, @Query("password") password: String): Call<List<Category>>

    /**
     * A null categoryId asks for every category's movies in one response.
     */
    @GET("player_api.php?action=get_vod_streams")
    fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): Call<List<MovieItem>>

    @GET("player_api.php?action=get_vod_info")
    fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: Int
    ): Call<MovieInfoResponse>

    @GET("player_api.php?action=get_series_categories")
    fun getSeriesCategories(@Query("username") username: String, @Query("password") password: String): Call<List<Category>>

    /**
     * There is no category_id parameter here, so the whole series list always comes back at once.
     */
    @GET("player_api.php?action=get_series")
    fun getSeries(@Query("username") username: String, @Query("password") password: String): Call<List<SeriesItem>>

    @GET("player_api.php?action=get_series_info")
    fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int
    ): Call<SeriesInfoResponse>

    /**
     * limit is passed as given; nothing in this interface bounds it.
     */
    @GET("player_api.php?action=get_short_epg")
    fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("limit") limit: Int
    ): Call<EpgResponse>
}
