/*
 * Sorts panel item JSON objects ascending by their integer order field, where a missing or
 * unparsable order counts as 0.
 */
package com.garbevan.ultimate

import org.json.JSONObject

class UltimateHomeActivityActivePanelItemsComparator : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int =
        compareValues(
            o1.optInt("order", 0),
            o2.optInt("order", 0)
        )
}
