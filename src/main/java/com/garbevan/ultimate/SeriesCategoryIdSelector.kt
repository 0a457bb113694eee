/*
 * Returns a series item's category id, or an empty string when it is null.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.SeriesItem

internal object SeriesCategoryIdSelector : (SeriesItem) -> String {
    override fun invoke(series: SeriesItem): String = series.category_id.orEmpty()
}
