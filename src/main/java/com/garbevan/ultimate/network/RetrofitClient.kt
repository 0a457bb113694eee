/*
 * Turns one server base URL into an XtreamApi proxy, with one Gson and two OkHttp clients shared
 * by every proxy it makes. Both create paths end in build, which adds the trailing slash and puts
 * the live-catalog converter ahead of the plain Gson one. With a progress callback, create derives
 * a new client from the shared one and wraps each response body so reads are counted as the
 * converter consumes them.
 */
package com.garbevan.ultimate.network

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the XtreamApi for one server URL. create() is for catalog downloads and can report the
 * bytes received per action; createFast() has short timeouts for logins, probes and single items.
 * A URL Retrofit can't use throws IllegalArgumentException.
 */
object RetrofitClient {
    private val gson = GsonBuilder()
        .registerTypeAdapter(String::class.java, FlexibleStringAdapter())
        .registerTypeAdapter(SeriesInfoResponse::class.java, SeriesInfoResponseAdapter())
        .create()

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * newBuilder keeps the shared client's connection pool and dispatcher; only the two timeouts
     * differ.
     */
    private val fastClient: OkHttpClient = client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun create(baseUrl: String, onTransferProgress: ((action: String, bytesRead: Long, totalBytes: Long) -> Unit)? = null): XtreamApi {
        if (onTransferProgress == null) return build(baseUrl, client)
        // Each call with a callback builds its own client, so progress counters never mix between
        // create() results.
        return build(baseUrl, client.newBuilder().addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            val body = response.body ?: return@addNetworkInterceptor response
            // The action comes from the request's query; a login request has none, so this is the
            // empty string.
            val action = chain.request().url.queryParameter("action").orEmpty()
            // contentLength() is -1 when the server sends no length, so the callback can see, for
            // example, bytesRead 4096 with totalBytes -1.
            val total = body.contentLength()
            var read = 0L
            val counting = object : ForwardingSource(body.source()) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val count = super.read(sink, byteCount)
                    // super.read returns -1 at end of stream, and that is never added to the
                    // count.
                    if (count > 0) {
                        read += count
                        onTransferProgress(action, read, total)
                    }
                    return count
                }
            }
            // Progress is reported while the converter reads this body, not when the download
            // ends; content type and length are kept.
            response.newBuilder().body(counting.buffer().asResponseBody(body.contentType(), total)).build()
        }.build())
    }

    fun createFast(baseUrl: String): XtreamApi = build(baseUrl, fastClient)

    private fun build(baseUrl: String, httpClient: OkHttpClient): XtreamApi {
        val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(url)
            .client(httpClient)
            .addConverterFactory(LiveCatalogConverterFactory(gson))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(XtreamApi::class.java)
    }
}
