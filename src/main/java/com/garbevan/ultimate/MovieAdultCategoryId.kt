/*
 * Key function that maps a movie category to its category_id string.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

internal object MovieAdultCategoryId : (Category) -> String {
    override fun invoke(category: Category): String = category.category_id
}
