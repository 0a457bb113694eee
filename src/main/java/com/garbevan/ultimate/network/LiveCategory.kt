/*
 * Has the same shape as Category, but both id and name may be null.
 */
package com.garbevan.ultimate.network

data class LiveCategory(
    val category_id: String?,
    val category_name: String?
)
