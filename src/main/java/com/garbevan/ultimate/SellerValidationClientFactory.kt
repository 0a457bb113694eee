/*
 * Builds the OkHttp client for seller-code validation. It has no gateway fallback interceptor:
 * PanelConfigManager retries the direct route itself, so one validation makes at most two
 * requests. Short timeouts keep the splash and the seller screen from waiting long.
 */
package com.garbevan.ultimate

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object SellerValidationClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }
}
