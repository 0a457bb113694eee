/*
 * Maps a category to its category_id for use as a function value.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

internal object LoadFirstPosterCategoryCategoryIdMapper : (Category) -> String {
    override fun invoke(category: Category): String = category.category_id
}
