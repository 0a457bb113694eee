/*
 * Orders live channels by the activity's normalized channel name using plain string comparison.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.LiveChannel

internal class DirectChannelNameComparator(private val activity: LiveChannelsActivity) : Comparator<LiveChannel> {
    override fun compare(a: LiveChannel, b: LiveChannel): Int =
        activity.normalizedChannelName(a).compareTo(activity.normalizedChannelName(b))
}
