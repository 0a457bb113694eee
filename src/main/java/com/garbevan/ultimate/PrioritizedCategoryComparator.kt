/*
 * Moves categories whose category_id equals selectedId to the front; with a null selectedId every
 * pair compares equal, so a stable sort keeps the original order.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

internal class PrioritizedCategoryComparator<T>(
        private val selectedId: String?,
    ) : Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues(
            selectedId != null && (b as Category).category_id == selectedId,
            selectedId != null && (a as Category).category_id == selectedId,
        )
    }
