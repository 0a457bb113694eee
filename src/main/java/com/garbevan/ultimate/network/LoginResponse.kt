/*
 * Holds a single nullable user_info field of type UserInfo.
 */
package com.garbevan.ultimate.network

data class LoginResponse(
    val user_info: UserInfo?,
)
