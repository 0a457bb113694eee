/*
 * Describes one IPTV server; urls defaults to a one-item list of url unless given explicitly.
 */
package com.garbevan.ultimate

data class IptvServer(
    val id: String = "",
    val name: String,
    val url: String,
    val urls: List<String> = listOf(url),
    val visibleInLogin: Boolean = true,
    val failoverRole: String = "none",
    val alternateServerId: String = "",
    val alternateServerName: String = ""
)
