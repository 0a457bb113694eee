package com.garbevan.ultimate

/**
 * Data class, so two instances with equal fields compare equal.
 */
data class ParsedAccessUrl(val baseUrl: String, val user: String, val pass: String)
