package com.garbevan.ultimate

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.util.Locale

/**
 * Chooses the audio track in the language saved in Settings ("Idioma e Legendas", app_language,
 * Portuguese by default), on ExoPlayer and on libVLC.
 */
@OptIn(UnstableApi::class)
object AudioTrackPolicy {
    /**
     * The saved language as last read by refreshLanguage; libVLC's track choice has no context.
     */
    @Volatile
    private var language = "pt"

    /** Reads the saved language: createTrackSelector and each VLC start call it. */
    fun refreshLanguage(context: Context) {
        language = context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
            .getString("app_language", "pt").orEmpty().ifBlank { "pt" }
    }

    fun createTrackSelector(context: Context, maxAudioChannelCount: Int = Int.MAX_VALUE): DefaultTrackSelector {
        refreshLanguage(context)
        val selector = DefaultTrackSelector(context)
        selector.setParameters(
            selector.buildUponParameters()
                .setPreferredAudioLanguage(language)
                .setMaxAudioChannelCount(maxAudioChannelCount)
        )
        return selector
    }

    /**
     * Returns false while the tracks list no audio yet, so callers retry on the next change; true
     * once the preferred-language track is selected or no playable track has that language.
     */
    fun applyAutomaticSelection(player: ExoPlayer, tracks: Tracks): Boolean {
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) return false
        val preferred = player.trackSelectionParameters.preferredAudioLanguages.firstOrNull() ?: language
        for (group in audioGroups) {
            // A track the device can't decode is never forced: the player's own choice stays.
            val index = (0 until group.length).firstOrNull {
                group.isTrackSupported(it) &&
                    group.getTrackFormat(it).language?.let(Util::normalizeLanguageCode)?.substringBefore('-') == preferred
            } ?: continue
            if (!group.isTrackSelected(index)) {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                    .build()
            }
            return true
        }
        return true
    }

    fun resetForNewMedia(player: ExoPlayer) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build()
    }

    /**
     * libVLC names tracks like "Track 2 - [Portuguese]": a name holding the language's code
     * (pt, por) or its name in English or in itself wins; null keeps libVLC's default.
     */
    fun preferredVlcTrackIndex(trackNames: List<String>): Int? {
        val locale = Locale(language)
        val codes = Regex("\\b(${language}|${runCatching { locale.isO3Language }.getOrDefault(language)})\\b")
        val names = listOf(locale.getDisplayLanguage(Locale.ENGLISH), locale.getDisplayLanguage(locale))
            .map { it.lowercase(Locale.ROOT) }
        return trackNames.indexOfFirst { raw ->
            val name = raw.lowercase(Locale.ROOT)
            codes.containsMatchIn(name) || names.any { it.isNotBlank() && name.contains(it) }
        }.takeIf { it >= 0 }
    }
}
