/*
 * Holds account details: an integer auth value, a status and an expiry date, all nullable.
 */
package com.garbevan.ultimate.network

data class UserInfo(
    val auth: Int?,
    val status: String?,
    val exp_date: String?
)
