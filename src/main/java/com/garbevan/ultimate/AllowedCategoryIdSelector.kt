/*
 * Maps a category to its category_id, usable as a plain function.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

internal object AllowedCategoryIdSelector : (Category) -> String {
    override fun invoke(category: Category): String = category.category_id
}
