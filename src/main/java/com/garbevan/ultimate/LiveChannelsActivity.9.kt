package com.garbevan.ultimate

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel
import java.util.ArrayDeque
import java.util.LinkedHashSet

class LiveChannelsActivity : GarbevanActivity() {

    private var categories: List<Category> = emptyList()
    private var categoryNames: List<String> = emptyList()
    internal var categoryCounts: MutableList<Int> = mutableListOf()
    internal var currentChannels: List<LiveChannel> = emptyList()
    internal lateinit var txtTitle: TextView

    private var channelNumberMap: Map<String, Int> = emptyMap()
    private var categoryNameById: Map<String, String> = emptyMap()
    private var categoryNameSignature = ""

    private var player: ExoPlayer? = null
    private var currentStreamUrl: String? = null
    private var currentStreamExtension: String? = null
    private var automaticAudioSelectionPending = false
    private var currentChannelReachedReady = false
    private var awaitingChannelReady = false
    private var sameStreamRetryCount = 0
    private var triedTsFallbackForCurrentChannel = false
    private var finalizedPlaybackFailureKey: String? = null
    private var playbackFallbackInProgress = false
    private var playbackFailoverChannelKey: String? = null
    private var playbackRecoveryToast: Toast? = null
    private var formatFallbackNoticeChannelKey: String? = null
    private var dnsFallbackNoticeChannelKey: String? = null
    private val attemptedPlaybackDns = LinkedHashSet<String>()
    private var currentPlayingChannelKey: String? = null
    private var adaptiveStableOverride = false
    private var playbackStallRunnable: Runnable? = null
    private var playbackStabilityRunnable: Runnable? = null
    private var playbackHealthRunnable: Runnable? = null
    private val playbackHealthHandler = Handler(Looper.getMainLooper())
    private val recentRebufferTimes = ArrayDeque<Long>()

    private lateinit var listCategories: ListView
    private lateinit var listChannels: ListView
    private lateinit var txtLiveMaintenance: TextView
    private lateinit var txtActiveChannel: TextView

    private var selectedCategory = 0
    private var selectedChannel = 0

    private var categoryAdapter: CategoryAdapter? = null
    private var channelAdapter: ChannelAdapter? = null

    internal fun updateCategoryAdapter() {
        // The highlighted row is kept only while the list has D-pad focus and the index is valid;
        // otherwise selectedCategory is used.
        val savedCategorySelection = listCategories.selectedItemPosition
            .takeIf { listCategories.hasFocus() && !listCategories.isInTouchMode && it in categoryNames.indices }
            ?: selectedCategory

        val adapter = categoryAdapter
        if (adapter == null) {
            // toList passes a snapshot, so later edits to categoryCounts do not reach the adapter
            // until updateData.
            categoryAdapter = CategoryAdapter(this, categoryNames, categoryCounts.toList())
            listCategories.adapter = categoryAdapter
            if (savedCategorySelection in categoryNames.indices) {
                listCategories.setSelection(savedCategorySelection)
            }
        } else {
            adapter.updateData(categoryNames, categoryCounts.toList())
        }
        categoryAdapter?.setSelectedPosition(savedCategorySelection, listCategories)
        syncActiveChannelMarkers()
    }

    private fun focusSelectedCategory() {
        listCategories.requestFocus()
        restoreSelectedCategoryFocus()
    }

    private fun restoreSelectedCategoryFocus() {
        // Posted so it runs after the focus request has been processed.
        listCategories.post {
            // coerceIn on an empty index range would throw, so an empty category list returns
            // early.
            if (!listCategories.hasFocus() || categories.isEmpty()) return@post
            val selected = selectedCategory.coerceIn(categories.indices)
            listCategories.setSelection(selected)
            categoryAdapter?.setSelectedPosition(selected, listCategories)
            channelAdapter?.setSelectedPosition(selectedChannel, listChannels)
        }
    }


    private fun updateChannelAdapter() {
        showChannels(currentChannels)
    }

    private fun setLoadingState() {
        txtTitle.text = "TODOS"
        // Names, counts and categories are index-aligned; all three must keep the same order.
        categoryNames = listOf("TODOS", "FAVORITOS", "ESSENCIAIS")
        categoryCounts = mutableListOf(-1, 0, 0)
        categories = listOf(
            Category("all", "TODOS"),
            Category("virtual_favorites", "FAVORITOS"),
            Category("virtual_essentials", "ESSENCIAIS")
        )
        currentChannels = emptyList()
        channelNumberMap = emptyMap()
        categoryNameById = emptyMap()
        categoryNameSignature = ""
        selectedCategory = 0
        // -1 marks that no channel is selected.
        selectedChannel = -1

        updateCategoryAdapter()

        updateChannelAdapter()
    }

    private fun playOrFullscreen(position: Int) {
        playChannelAt(position, fullscreenIfSame = true, saveAsLast = true)
    }

    private fun playChannelAt(position: Int, fullscreenIfSame: Boolean, saveAsLast: Boolean) {
        // Out-of-range positions, including -1 set while loading, are ignored.
        if (position !in currentChannels.indices) return

        val channel = currentChannels[position]
        val channelUrlKey = channelKey(channel)

        // Switching to another channel ends an active recording.
        if (LiveStreamRecording.isRecording() && currentPlayingChannelKey?.let { key -> key != channelUrlKey } == true) {
            stopLiveRecording(showConfirmation = true)
        }

        finalizedPlaybackFailureKey = null
        hideChannelMaintenance()

        // A different channel starts with a fresh failover state.
        if (playbackFailoverChannelKey != channelUrlKey) {
            playbackFailoverChannelKey = channelUrlKey
            attemptedPlaybackDns.clear()
            formatFallbackNoticeChannelKey = null
            dnsFallbackNoticeChannelKey = null
            playbackRecoveryToast?.cancel()
            scheduleAlternativeServerOffer(channelUrlKey)
        }

        // Selecting the already playing channel again only toggles fullscreen; playback is not
        // restarted.
        if (fullscreenIfSame && currentPlayingChannelKey == channelUrlKey) {
            toggleFullscreen()
            return
        }

        // Timers are cancelled before the login check, so a missing login still leaves no stale
        // recovery or stall callbacks.
        cancelPendingPlaybackRecovery()
        cancelPlaybackStallCheck()
        playbackStabilityRunnable?.let(playbackHealthHandler::removeCallbacks)
        sameStreamRetryCount = 0
        currentChannelReachedReady = false
        recentRebufferTimes.clear()

        val data = getLoginData() ?: return

        val streamId = channel.stream_id
        // A null or non-positive stream id cannot form a URL and is shown as maintenance instead.
        if (streamId != null && streamId > 0) {
            selectedChannel = position
            currentPlayingChannelKey = channelUrlKey
            channelAdapter?.setSelectedPosition(position, listChannels)
            syncActiveChannelMarkers()
            txtActiveChannel.text = "Abrindo • ${activeChannelLabel(channel)}"
            showActiveChannelLabel()
            previewChannelGuide(position)

            val extension = GarbevanStreamCompat.liveExtension(this)
            currentStreamExtension = extension
            triedTsFallbackForCurrentChannel = false
            val url =
                "${data.baseUrl}/live/${data.username}/${data.password}/$streamId.$extension"

            if (!SafeContentLauncher.isUsableStreamUrl(url)) {
                txtLiveMaintenance.text = "Solvane informa\nCanal em manutencao"
                txtLiveMaintenance.visibility = View.VISIBLE
                return
            }

            currentStreamUrl = url
            initializeLivePlayer()
            val item = liveMediaItem(url)
            runCatching {
                // Cancel any pending health check left from the previous channel.
                playbackHealthRunnable?.let(playbackHealthHandler::removeCallbacks)
                awaitingChannelReady = true
                playbackFallbackInProgress = false
                player?.playWhenReady = true
                // The audio flag stays false while the policy resets and the new item is set. It
                // is raised just before prepare, so it only applies to the new media.
                automaticAudioSelectionPending = false
                player?.let(AudioTrackPolicy::resetForNewMedia)
                // true resets the position, so the new stream starts from its default live point.
                player?.setMediaItem(item, true)
                automaticAudioSelectionPending = true
                player?.prepare()
            }.onFailure {
                handlePlaybackConnectionIssue()
            }
            // The health check is scheduled even when setup failed, so a player stuck outside
            // READY is still handled.
            schedulePlaybackHealthCheck()
            if (saveAsLast) saveLastChannel(channel)
        } else {
            txtLiveMaintenance.text = "Solvane informa\nCanal em manutencao"
            txtLiveMaintenance.visibility = View.VISIBLE
        }
    }

    private fun schedulePlaybackHealthCheck() {
        playbackHealthRunnable?.let(playbackHealthHandler::removeCallbacks)
        playbackHealthRunnable = null
        // The previous check is always removed first, so disabling compat mode leaves no pending
        // check.
        if (!GarbevanStreamCompat.isEnabled(this)) return

        lateinit var runnable: Runnable
        runnable = Runnable {
            val activePlayer = player ?: return@Runnable
            // This only reacts when a channel is still marked as playing and the player never
            // reached READY.
            if (activePlayer.playbackState != Player.STATE_READY &&
                currentPlayingChannelKey != null
            ) {
                handlePlaybackConnectionIssue()
            }
        }
        playbackHealthRunnable = runnable
        // The base delay is the profile read timeout plus 1.5 s, e.g. 8000 ms becomes 9500 ms,
        // before the compat adjustment.
        playbackHealthHandler.postDelayed(
            runnable,
            GarbevanStreamCompat.fallbackDelayMs(this, currentPlaybackProfile().readTimeoutMs + 1_500L)
        )
    }

    private fun onLivePlaybackBuffering() {
        // Buffering before the first READY is left to the health check, and buffering caused by a
        // fallback in progress is ignored.
        if (!currentChannelReachedReady || playbackFallbackInProgress) return
        playbackStabilityRunnable?.let(playbackHealthHandler::removeCallbacks)
        // A true result means a restart is already scheduled, so no stall check is armed for this
        // buffering event.
        if (registerAdaptiveRebuffer()) return
        cancelPlaybackStallCheck()
        // The channel key is captured so that a switch during the 10 s wait turns the stall check
        // into a no-op.
        val channelKey = currentPlayingChannelKey ?: return
        playbackStallRunnable = Runnable {
            val activePlayer = player ?: return@Runnable
            if (currentPlayingChannelKey == channelKey &&
                activePlayer.playbackState == Player.STATE_BUFFERING
            ) {
                awaitingChannelReady = true
                scheduleAlternativeServerOffer(channelKey)
                handlePlaybackConnectionIssue()
            }
        }.also { playbackHealthHandler.postDelayed(it, 10_000L) }
    }

    // In low-latency mode, two rebuffers within a minute restart the stream with the stable override.
    private fun registerAdaptiveRebuffer(): Boolean {
        if (LivePlaybackPolicy.selectedMode(this) != LivePlaybackPolicy.Mode.LOW_LATENCY ||
            adaptiveStableOverride
        ) {
            return false
        }
        val now = System.currentTimeMillis()
        // Drop timestamps older than 60 s so only rebuffers within the last minute count toward
        // the restart.
        while (recentRebufferTimes.isNotEmpty() && now - recentRebufferTimes.first() > 60_000L) {
            recentRebufferTimes.removeFirst()
        }
        recentRebufferTimes.addLast(now)
        // The first rebuffer in a window only records its time; a second one within 60 s, e.g. at
        // 0 s and 45 s, switches to the stable override.
        if (recentRebufferTimes.size < 2) return false

        adaptiveStableOverride = true
        recentRebufferTimes.clear()
        Toast.makeText(this, "Ajustando o canal para maior estabilidade...", Toast.LENGTH_SHORT).show()
        restartCurrentStream(120L)
        return true
    }

    // After a minute of steady playback the retry state is reset; after four more
    // minutes the stable override is dropped again.
    private fun schedulePlaybackStabilityReset() {
        playbackStabilityRunnable?.let(playbackHealthHandler::removeCallbacks)
        val channelKey = currentPlayingChannelKey ?: return
        playbackStabilityRunnable = Runnable {
            val activePlayer = player ?: return@Runnable
            // Any channel change, pause or non-READY state skips the reset entirely, and the retry
            // counters are kept.
            if (currentPlayingChannelKey != channelKey ||
                activePlayer.playbackState != Player.STATE_READY ||
                !activePlayer.isPlaying
            ) {
                return@Runnable
            }
            sameStreamRetryCount = 0
            triedTsFallbackForCurrentChannel = false
            if (!adaptiveStableOverride ||
                LivePlaybackPolicy.selectedMode(this) != LivePlaybackPolicy.Mode.LOW_LATENCY
            ) {
                return@Runnable
            }
            // Reassigning the field lets the removeCallbacks at the top also cancel this second,
            // four-minute stage. The full reset cycle is about five minutes.
            playbackStabilityRunnable = Runnable {
                val stablePlayer = player ?: return@Runnable
                if (currentPlayingChannelKey == channelKey &&
                    stablePlayer.playbackState == Player.STATE_READY &&
                    stablePlayer.isPlaying
                ) {
                    adaptiveStableOverride = false
                }
            }.also { playbackHealthHandler.postDelayed(it, 4 * 60_000L) }
        }.also { playbackHealthHandler.postDelayed(it, 60_000L) }
    }

    private fun cancelPlaybackStallCheck() {
        playbackStallRunnable?.let(playbackHealthHandler::removeCallbacks)
        playbackStallRunnable = null
    }

    companion object {
        /**
         * Clears the initial-open markers recorded for the given server.
         */
        fun resetInitialOpenAfterServerSwitch(serverName: String) {
            val normalized = ServerRegistry.normalizeServerName(serverName)
            // A blank normalized name returns early, so it never clears any session.
            if (normalized.isBlank()) {
                return
            }
            // The session set is shared through the companion, so removal is done under its lock.
            synchronized(openedNormalChannelSessions) {
                openedNormalChannelSessions.removeAll { session -> session.startsWith(normalized) }
            }
        }
    }

}
