/*
 * Tests the audio-track rules that ExoPlayer and VLC share, and the rule for when a movie's
 * continue-watching entry is removed. The preferred language is read from app_language in
 * garbevan_settings. createTrackSelector is called again after each language change, and the test
 * ends by setting Portuguese back.
 */
package com.garbevan.ultimate

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.google.common.collect.ImmutableList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Uses commit so the code is written before the next createTrackSelector or index lookup reads
     * it.
     */
    private fun language(code: String) = context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
        .edit().putString("app_language", code).commit()

    @Test
    fun audioTrackFollowsTheSavedLanguageOnExoPlayerAndVlc() {
        val names = listOf("Track 1 - [English]", "Track 2 - [Portuguese]", "Track 3 - [Spanish]")
        // The second argument caps audio channels at 2, which the selector's parameters then show.
        val player = ExoPlayer.Builder(context).setTrackSelector(AudioTrackPolicy.createTrackSelector(context, 2)).build()
        // Default language: Portuguese.
        assertEquals(1, AudioTrackPolicy.preferredVlcTrackIndex(names))
        assertEquals(2, player.trackSelectionParameters.maxAudioChannelCount)
        val audio = TrackGroup(
            Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("en").build(),
            Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("por").build()
        )
        // Builds one audio group whose English track is handled and whose Portuguese track has the
        // given support level; English is the one marked selected.
        fun tracks(support: Int) = Tracks(ImmutableList.of(Tracks.Group(audio, false, intArrayOf(C.FORMAT_HANDLED, support), booleanArrayOf(true, false))))
        // No audio listed yet: the caller retries.
        assertFalse(AudioTrackPolicy.applyAutomaticSelection(player, Tracks.EMPTY))
        // A Portuguese track the device can't decode is not forced.
        assertTrue(AudioTrackPolicy.applyAutomaticSelection(player, tracks(C.FORMAT_UNSUPPORTED_SUBTYPE)))
        assertTrue(player.trackSelectionParameters.overrides.isEmpty())
        assertTrue(AudioTrackPolicy.applyAutomaticSelection(player, tracks(C.FORMAT_HANDLED)))
        // Once the Portuguese track is handled, an override picks index 1 of the group.
        assertEquals(listOf(1), player.trackSelectionParameters.overrides[audio]?.trackIndices)
        // Clearing the overrides lets the next media start from the selector's defaults instead of
        // the last forced track.
        AudioTrackPolicy.resetForNewMedia(player)
        assertTrue(player.trackSelectionParameters.overrides.isEmpty())
        player.release()

        language("es")
        AudioTrackPolicy.createTrackSelector(context)
        // With Spanish saved, "Track 3 - [Spanish]" at index 2 wins; a bare "spa" name also
        // matches at index 0.
        assertEquals(2, AudioTrackPolicy.preferredVlcTrackIndex(names))
        assertEquals(0, AudioTrackPolicy.preferredVlcTrackIndex(listOf("spa", "Track 2")))
        // When no name matches the language, null is returned.
        assertNull(AudioTrackPolicy.preferredVlcTrackIndex(names.take(2)))
        // Puts Portuguese back and rebuilds the selector so the default holds again.
        language("pt")
        AudioTrackPolicy.createTrackSelector(context)
    }

    @Test
    fun movieContinueEntryGoesAtTheEndOrInTheLastThreeMinutes() {
        val movies = MovieContinuePolicy.MOVIE_PREFERENCES
        // Ended playback removes the entry even with zero position and duration.
        assertTrue(MovieContinuePolicy.shouldRemove(movies, 0L, 0L, playbackEnded = true))
        // For a 6,000,000 ms film: 5,820,000 is 180 s from the end and removes the entry, while
        // 5,810,000 is 190 s from the end and keeps it.
        assertTrue(MovieContinuePolicy.shouldRemove(movies, 5_820_000L, 6_000_000L, playbackEnded = false))
        assertFalse(MovieContinuePolicy.shouldRemove(movies, 5_810_000L, 6_000_000L, playbackEnded = false))
        // With duration 0 (unknown), the entry is kept unless playback ended.
        assertFalse(MovieContinuePolicy.shouldRemove(movies, 60_000L, 0L, playbackEnded = false))
        // Episodes keep their entry, even at the end.
        assertFalse(MovieContinuePolicy.shouldRemove("garbevan_continue_series", 2_700_000L, 2_700_000L, playbackEnded = true))
    }
}
