package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

internal object LoadFirstPosterCategoryCategoryIdMapper : (Category) -> String {
    /**
     * Maps a category to its category_id, which may be blank.
     */
    override fun invoke(it: Category): String = it.category_id
}
