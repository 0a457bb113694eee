/*
 * Pairs a category id with its name; neither field may be null.
 */
package com.garbevan.ultimate.network

data class Category(
    val category_id: String,
    val category_name: String
)
