/*
 * Holds lazily built OkHttp clients for panel traffic and a fallback that rewrites gateway URLs to
 * the direct panel host. The interceptor sends the original request first. After an IOException or
 * a status chosen by shouldUseDirectFallback, it retries once on the URL from directPanelUrl and
 * adds a route header to that retry.
 */
package com.garbevan.ultimate

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

object PanelHttpClient {
    private const val PANEL_HOST = "panel-host.example"
    private const val GATEWAY_HOST = "vpn.panelservice.example"

    val client: OkHttpClient by lazy(DefaultClientFactory)
    private val controlClient: OkHttpClient by lazy(ControlClientFactory)
    private val sellerValidationClient: OkHttpClient by lazy(SellerValidationClientFactory)

    internal fun controlCall(request: Request): Call = controlClient.newCall(request)

    internal fun sellerValidationCall(request: Request, direct: Boolean): Call {
        val finalRequest = if (direct) {
            // requireNotNull throws if the URL is not a gateway /panel or /panel-assets/ URL, so
            // direct=true only works for those URLs.
            request.newBuilder()
                .url(requireNotNull(directPanelUrl(request.url)))
                .header("X-Garbevan-Route", "direct-fallback")
                .build()
        } else {
            request
        }
        return sellerValidationClient.newCall(finalRequest)
    }

    internal val gatewayFallbackInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Requests that have no direct mapping pass through unchanged and are never retried.
        val fallbackUrl = directPanelUrl(request.url)
            ?: return@Interceptor chain.proceed(request)
        try {
            val response = chain.proceed(request)
            if (!shouldUseDirectFallback(
                    statusCode = response.code,
                    action = request.url.queryParameter("action")
                )
            ) {
                return@Interceptor response
            }
            // The discarded response is closed before the retry so that its connection is
            // released.
            response.close()
        } catch (e: IOException) {
            // Falha no gateway: segue para a rota direta.
        }

        chain.proceed(
            request.newBuilder()
                .url(fallbackUrl)
                .header("X-Garbevan-Route", "direct-fallback")
                .build()
        )
    }

    private fun directPanelUrl(url: HttpUrl): HttpUrl? {
        if (!url.host.equals(GATEWAY_HOST, ignoreCase = true)) return null
        val directPath = when {
            // For example, gateway /panel becomes /api.php, and /panel-assets//img/a.png becomes
            // /img/a.png because leading slashes are trimmed. The query string is kept.
            url.encodedPath == "/panel" -> "/api.php"
            url.encodedPath.startsWith("/panel-assets/") -> {
                "/" + url.encodedPath.removePrefix("/panel-assets/").trimStart('/')
            }
            else -> return null
        }
        return url.newBuilder()
            .host(PANEL_HOST)
            .encodedPath(directPath)
            .build()
    }

    /**
     * For example, a 503 always falls back. A 403 falls back for banner_feed in any letter case,
     * or for device_sync_command and epg_lookup. A 404 falls back only for those last two, and
     * they are matched case-sensitively.
     */
    internal fun shouldUseDirectFallback(statusCode: Int, action: String? = null): Boolean =
        statusCode in setOf(408, 429, 500, 502, 503, 504) ||
            (statusCode == 403 && action.equals("banner_feed", ignoreCase = true)) ||
            (statusCode in setOf(403, 404) && action in setOf("device_sync_command", "epg_lookup"))
}
