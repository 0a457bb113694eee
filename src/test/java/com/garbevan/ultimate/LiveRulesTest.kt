/*
 * Checks three screen-free rules: channel steps that stop at the list ends, essential channels
 * matched by a region written as a word, and the failure counter that offers a server switch once
 * three channels have failed. Robolectric supplies the application context that
 * PlaybackFailureTracker takes.
 */
package com.garbevan.ultimate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun channelStepsStopAtTheListEnds() {
        // targetIndex(current, size, step) gives null instead of clamping: from 0 stepping back,
        // or from the last index 2 of 3 stepping forward, there is no target, while 2 back by one
        // gives 1.
        assertNull(LiveChannelNavigationPolicy.targetIndex(0, 3, -1))
        assertNull(LiveChannelNavigationPolicy.targetIndex(2, 3, 1))
        assertEquals(1, LiveChannelNavigationPolicy.targetIndex(2, 3, -1))
        // A current index of -1, meaning nothing selected, also gives no target.
        assertNull(LiveChannelNavigationPolicy.targetIndex(-1, 3, 1))
    }

    @Test
    fun anEssentialChannelNamesItsRegionAsAWord() {
        assertTrue(LiveEssentialFilter.matches("Globo SP HD"))
        assertTrue(LiveEssentialFilter.matches("Record Rio de Janeiro SD"))
        // The region must stand as a whole word: "SP" matches in "Globo SP HD", but "Sportv" only
        // begins with those letters.
        assertFalse(LiveEssentialFilter.matches("Globo Sportv HD"))
        assertFalse(LiveEssentialFilter.matches("Band Esporte HD"))
    }

    @Test
    fun failuresOfThreeChannelsOfferASwitch() {
        val first = PlaybackFailureTracker.recordFailure(context, "channels", "id:1")
        // Failures are counted per module and per distinct id. The repeat of id:1 and the movies
        // failure do not offer a switch, so the offer comes with the third distinct channel, id:3.
        assertFalse(PlaybackFailureTracker.recordFailure(context, "channels", "id:1").shouldOfferSwitch)
        assertFalse(PlaybackFailureTracker.recordFailure(context, "movies", "id:2").shouldOfferSwitch)
        assertFalse(PlaybackFailureTracker.recordFailure(context, "channels", "id:2").shouldOfferSwitch)
        val third = PlaybackFailureTracker.recordFailure(context, "channels", "id:3")
        assertEquals(1, first.count)
        assertTrue(third.shouldOfferSwitch)
        // The state is cleared after an offer
        assertEquals(1, PlaybackFailureTracker.recordFailure(context, "channels", "id:4").count)
    }
}
