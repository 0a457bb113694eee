/*
 * Wraps a list of EpgListing entries, and the list itself may be null.
 */
package com.garbevan.ultimate.network

data class EpgResponse(
    val epg_listings: List<EpgListing>?
)
