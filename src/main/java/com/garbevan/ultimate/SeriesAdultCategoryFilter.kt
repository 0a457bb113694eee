/*
 * Category predicate that is true when ContentAudienceFilter flags the series category's name as
 * potentially adult.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

internal object SeriesAdultCategoryFilter : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean =
        ContentAudienceFilter.isPotentialAdultCategory(category.category_name)
}
