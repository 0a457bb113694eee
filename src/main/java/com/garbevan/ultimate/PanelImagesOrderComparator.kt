/*
 * Sorts JSON panel images ascending by integer "order"; a missing or non-numeric order counts as
 * 0.
 */
package com.garbevan.ultimate

import org.json.JSONObject

class PanelImagesOrderComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        return compareValues(a.optInt("order", 0), b.optInt("order", 0))
    }
}
