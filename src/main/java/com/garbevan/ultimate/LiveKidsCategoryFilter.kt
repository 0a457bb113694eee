/*
 * Category predicate that is true when ContentAudienceFilter treats the live category's name as
 * kids content, matching against ContentPreloadManager.KIDS_LIVE_TERMS.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

internal object LiveKidsCategoryFilter : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean =
        ContentAudienceFilter.isKidsContent(
            "",
            category.category_name,
            includeTerms = ContentPreloadManager.KIDS_LIVE_TERMS
        )
}
