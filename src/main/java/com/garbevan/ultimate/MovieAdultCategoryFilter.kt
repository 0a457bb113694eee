/*
 * Category predicate that is true when ContentAudienceFilter flags the movie category's name as
 * potentially adult.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

internal object MovieAdultCategoryFilter : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean =
        ContentAudienceFilter.isPotentialAdultCategory(category.category_name)
}
