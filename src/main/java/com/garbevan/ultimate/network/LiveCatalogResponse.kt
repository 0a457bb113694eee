package com.garbevan.ultimate.network

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * Marks a Retrofit method whose catalog response is parsed by LiveCatalogConverterFactory.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class LiveCatalogResponse
