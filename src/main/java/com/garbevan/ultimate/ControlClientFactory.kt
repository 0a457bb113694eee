/*
 * Builds the OkHttp client for control requests. It uses the gateway fallback interceptor, does
 * not follow redirects and has short timeouts, with the whole call capped at 8 seconds.
 */
package com.garbevan.ultimate

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object ControlClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(PanelHttpClient.gatewayFallbackInterceptor)
            .followRedirects(false)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }
}
