/*
 * Breaks ties left by baseComparator by putting categories whose normalized name contains
 * normalizedInitial first; a blank normalizedInitial adds no ordering. Only category_name is
 * passed through normalizeText, and elements are cast to Category, so T must be Category at
 * runtime.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.Category

private class PrioritizedCategoryThenByComparator<T>(
        private val baseComparator: Comparator<T>,
        private val normalizedInitial: String,
        private val activity: MoviesActivity,
    ) : Comparator<T> {
        override fun compare(a: T, b: T): Int = baseComparator.compare(a, b).takeIf { it != 0 } ?: compareValues(
            !normalizedInitial.isBlank() && activity.normalizeText((b as Category).category_name).contains(normalizedInitial),
            !normalizedInitial.isBlank() && activity.normalizeText((a as Category).category_name).contains(normalizedInitial),
        )
    }
