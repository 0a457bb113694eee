/*
 * Builds the shared OkHttp client for panel traffic: config, device access, renewal, health,
 * banners, metadata and EPG. Gateway URLs fall back to the direct panel host.
 */
package com.garbevan.ultimate

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object DefaultClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(PanelHttpClient.gatewayFallbackInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
