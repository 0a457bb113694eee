package com.garbevan.ultimate

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import com.garbevan.ultimate.network.LiveChannel

class LiveChannelsActivity : GarbevanActivity() {
    private var adaptiveStableOverride = false
    private var awaitingChannelReady = false
    private lateinit var btnRecord: Button
    private var currentChannelReachedReady = false
    private var currentPlayingChannelKey: String? = null
    private var finalizedPlaybackFailureKey: String? = null
    private var hotMode = false
    private var kidsMode = false
    private var playbackFallbackInProgress = false
    private var playbackHealthRunnable: Runnable? = null
    private var playbackOfferRunnable: Runnable? = null
    private var playbackRecoveryToast: Toast? = null
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private lateinit var playerViewStub: ViewStub
    private var recordingFolderSelectionPending = false
    private lateinit var txtActiveChannel: TextView
    private val playbackHealthHandler = Handler(Looper.getMainLooper())
    private var activePlaybackProfileId: String? = null
    private var allChannels: List<LiveChannel> = emptyList()
    private var currentChannels: List<LiveChannel> = emptyList()
    private var selectedChannel: Int = 0
    private var currentStreamUrl: String = ""
    private var currentStreamExtension: String? = null
    private var automaticAudioSelectionPending = false
    private val attemptedPlaybackDns = LinkedHashSet<String>()
    private val recordingHealthHandler = Handler(Looper.getMainLooper())
    /**
     * Polls every 1.5 s while recording. Once recording has stopped by itself, it stops with a
     * user message and does not reschedule.
     */
    private val recordingHealthRunnable = object : Runnable {
        override fun run() {
            if (!LiveStreamRecording.isRecording()) {
                stopLiveRecording(true)
                return
            }
            recordingHealthHandler.postDelayed(this, 1500L)
        }
    }
    private val recordingFolderLauncher: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
            val resumeRecording = recordingFolderSelectionPending
            recordingFolderSelectionPending = false
            if (resumeRecording && treeUri != null) {
                // Persisting read and write access lets the chosen folder pass the
                // write-permission check on later recordings without asking again.
                contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                beginLiveRecording()
            }
        }

    private fun beginLiveRecording() {
        val channelKey = currentPlayingChannelKey
        if (channelKey.isNullOrBlank() || currentStreamUrl.isBlank()) {
            Toast.makeText(this, "Abra um canal antes de iniciar a gravacao", Toast.LENGTH_LONG).show()
            return
        }
        // equals() on a nullable String is false for null, so an unknown extension is refused just
        // like HLS; only "ts" is recorded.
        if (!currentStreamExtension.equals("ts", ignoreCase = true)) {
            Toast.makeText(
                this,
                "Este canal esta usando HLS. A gravacao segura requer o formato TS",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The channel is looked up by key in the visible list, then in the full list, and finally
        // taken from the selected index.
        val channel = currentChannels.firstOrNull { channelKey(it) == channelKey }
            ?: allChannels.firstOrNull { channelKey(it) == channelKey }
            ?: currentChannels.getOrNull(selectedChannel)
        if (channel == null) {
            Toast.makeText(this, "Nao foi possivel identificar o canal atual", Toast.LENGTH_LONG).show()
            return
        }
        val tree = LiveStreamRecording.selectedTree(this)
        if (
            tree == null ||
            !LiveStreamRecording.isRemovableTree(tree) ||
            !LiveStreamRecording.hasWritePermission(this, tree)
        ) {
            // An unusable folder is forgotten before asking again, and the pending flag makes the
            // picker result restart this method.
            LiveStreamRecording.forgetTree(this)
            recordingFolderSelectionPending = true
            Toast.makeText(this, "Selecione uma pasta do pendrive ou cartao SD", Toast.LENGTH_LONG).show()
            openRecordingFolderPicker()
            return
        }
        val result = LiveStreamRecording.start(
            this,
            tree,
            activeChannelLabel(channel)
        )
        if (!result.started) {
            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
        } else {
            updateRecordButtonState()
            // Removing first keeps a single polling chain even if recording is started again.
            recordingHealthHandler.removeCallbacks(recordingHealthRunnable)
            recordingHealthHandler.postDelayed(recordingHealthRunnable, 1500L)
            Toast.makeText(this, "Gravando no pendrive/SD", Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopLiveRecording(showConfirmation: Boolean) {
        // The poll is cancelled before stopping so it cannot run stopLiveRecording a second time.
        recordingHealthHandler.removeCallbacks(recordingHealthRunnable)
        val result = LiveStreamRecording.stop()
        updateRecordButtonState()
        if (showConfirmation && result != null) {
            val message = when {
                // Integer division with 1 MiB: 5,000,000 bytes shows as 4 MB, and anything under 1
                // MiB shows as 0 MB.
                result.saved -> "Gravacao salva no pendrive/SD (${result.bytesWritten / 1048576} MB)"
                !result.message.isNullOrBlank() -> result.message
                else -> "Nao foi possivel concluir a gravacao. Verifique o pendrive ou cartao SD."
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun openRecordingFolderPicker() {
        val launchIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // An intent with no handler is caught before launch. The catch blocks below handle
        // launches that still fail, and each failure clears the pending flag.
        if (launchIntent.resolveActivity(packageManager) == null) {
            recordingFolderSelectionPending = false
            Toast.makeText(this, "Esta TV Box nao possui seletor de pastas compativel", Toast.LENGTH_LONG).show()
            return
        }
        try {
            recordingFolderLauncher.launch(null)
        } catch (_: ActivityNotFoundException) {
            recordingFolderSelectionPending = false
            Toast.makeText(this, "Esta TV Box nao possui seletor de pastas compativel", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            recordingFolderSelectionPending = false
            Toast.makeText(this, "Nao foi possivel abrir o seletor de pastas", Toast.LENGTH_LONG).show()
        }
    }

    private fun updateRecordButtonState() {
        // btnRecord is lateinit, and this can run before it is assigned.
        if (!::btnRecord.isInitialized) return
        val recording = LiveStreamRecording.isRecording()
        btnRecord.text = if (recording) "Parar" else "Gravar"
        btnRecord.contentDescription = if (recording) "Parar gravacao" else "Iniciar gravacao"
    }

    private fun initializeLivePlayer() {
        if (isFinishing || isDestroyed) return
        val playbackProfile = currentPlaybackProfile()
        val userAgent = streamUserAgent()
        val profileKey = "${playbackProfile.id}|$userAgent"
        // The player is reused only while both the profile id and the user agent are unchanged; a
        // change in either releases it and builds a new one with new timeouts, retries and
        // buffers.
        if (player != null && activePlaybackProfileId == profileKey) return
        if (player != null) releaseLivePlayerInstance()
        val activePlayerView = ensurePlayerView()
        val selector = AudioTrackPolicy.createTrackSelector(this)
        // Cross-protocol redirects let a stream move between http and https during redirects.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(playbackProfile.connectTimeoutMs)
            .setReadTimeoutMs(playbackProfile.readTimeoutMs)
        val mediaSourceFactory = DefaultMediaSourceFactory(RecordingDataSourceFactory(dataSourceFactory))
            .setLoadErrorHandlingPolicy(
                DefaultLoadErrorHandlingPolicy(playbackProfile.minimumLoadableRetryCount)
            )
        val livePlayer = ExoPlayer.Builder(this)
            .setTrackSelector(selector)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        playbackProfile.minBufferMs,
                        playbackProfile.maxBufferMs,
                        playbackProfile.bufferForPlaybackMs,
                        playbackProfile.bufferForPlaybackAfterRebufferMs
                    )
                    .build()
            )
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .also { exoPlayer ->
                activePlaybackProfileId = profileKey
                // WAKE_MODE_NETWORK holds a wake lock and a Wi-Fi lock during playback so
                // streaming continues while the screen is idle.
                exoPlayer.setWakeMode(C.WAKE_MODE_NETWORK)
                exoPlayer.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // Every callback first checks that this instance is still the active
                        // player, so late events from a released or replaced player cannot change
                        // screen, stall or recovery state.
                        if (player != exoPlayer) return
                        setLivePlaybackKeepScreenOn(isPlaying)
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (player != exoPlayer) return
                        setLivePlaybackKeepScreenOn(false)
                        val errorPlaylist = exoPlayer.currentMediaItem
                            ?.localConfiguration
                            ?.uri
                            ?.toString()

                        // Only errors from the currently selected stream (or of unknown origin)
                        // trigger connection recovery.
                        if (errorPlaylist.isNullOrBlank() || errorPlaylist == currentStreamUrl) {
                            handlePlaybackConnectionIssue()
                        }
                    }

                    override fun onTracksChanged(tracks: Tracks) {
                        if (player != exoPlayer) return
                        if (
                            automaticAudioSelectionPending &&
                            AudioTrackPolicy.applyAutomaticSelection(exoPlayer, tracks)
                        ) {
                            automaticAudioSelectionPending = false
                        }
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (player != exoPlayer) return
                        // IDLE and ENDED both mean nothing is playing, so the screen may turn off
                        // and no stall check stays pending.
                        if (
                            playbackState == Player.STATE_IDLE ||
                            playbackState == Player.STATE_ENDED
                        ) {
                            setLivePlaybackKeepScreenOn(false)
                            cancelPlaybackStallCheck()
                        }
                        if (playbackState == Player.STATE_BUFFERING) onLivePlaybackBuffering()
                        // The first READY after a channel switch completes the switch: it resets
                        // failure and fallback state, clears the tried DNS set and shows the
                        // channel label. A later READY, after rebuffering, only clears the stall
                        // check and schedules the stability reset.
                        if (playbackState == Player.STATE_READY && awaitingChannelReady) {
                            currentChannelReachedReady = true
                            cancelPlaybackStallCheck()
                            schedulePlaybackStabilityReset()
                            awaitingChannelReady = false
                            finalizedPlaybackFailureKey = null
                            playbackOfferRunnable?.let(playbackHealthHandler::removeCallbacks)
                            playbackFallbackInProgress = false
                            playbackRecoveryToast?.cancel()
                            attemptedPlaybackDns.clear()
                            playbackHealthRunnable?.let(playbackHealthHandler::removeCallbacks)
                            hideChannelMaintenance()
                            PlaybackFailureTracker.recordSuccess(this@LiveChannelsActivity, "channels")
                            currentPlayingChannel()?.let { currentChannel ->
                                txtActiveChannel.text = activeChannelLabel(currentChannel)
                                showActiveChannelLabel()
                            }
                        } else if (playbackState == Player.STATE_READY) {
                            currentChannelReachedReady = true
                            cancelPlaybackStallCheck()
                            schedulePlaybackStabilityReset()
                        }
                    }
                })
            }

        activePlayerView.isFocusable = false
        activePlayerView.player = livePlayer
        player = livePlayer
    }

    private fun currentPlaybackProfile(): LivePlaybackPolicy.Profile {
        return LivePlaybackPolicy.profile(
            LivePlaybackPolicy.selectedMode(this),
            currentStreamExtension,
            adaptiveStableOverride
        )
    }

    private fun liveMediaItem(url: String): MediaItem {
        val profile = currentPlaybackProfile()
        val builder = MediaItem.Builder().setUri(url)
        // A target live offset is set only for HLS streams whose profile defines one; other
        // streams use the player defaults.
        if (
            LivePlaybackPolicy.isHls(currentStreamExtension) &&
            profile.targetLiveOffsetMs != null
        ) {
            builder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(profile.targetLiveOffsetMs)
                    .build()
            )
        }
        return builder.build()
    }

    private fun ensurePlayerView(): PlayerView {
        playerView?.let { return it }
        // If the stub was already inflated, the stub is gone from the layout and the view is found
        // by id. Otherwise it is inflated once here.
        val resolved = findViewById<PlayerView?>(R.id.playerView)
            ?: playerViewStub.inflate() as PlayerView
        playerView = resolved
        return resolved
    }

    private fun loadCategories() {
        val login = loginData ?: run {
            showLiveLoadError("Não foi possível validar o acesso deste servidor.")
            return
        }
        val cacheKey = liveModeCacheKey(login)
        LivePreloadStore.cache[cacheKey]?.let { cache ->
            if (isUsableLiveCache(cache)) {
                // Kids and hot modes use their own cache key, so their cached lists are already
                // filtered.
                applyPreloadedLive(cache, audienceAlreadyFiltered = kidsMode || hotMode)
                return
            }
            // An empty or partial cache is evicted so it is not applied again.
            LivePreloadStore.cache.remove(cacheKey)
        }
        // When the disk load completes, the in-memory store is checked again. A missing or
        // unusable entry in kids or hot mode falls back to the base cache.
        ContentDiskCache.loadLiveAsync(this, cacheKey) {
            if (isFinishing || isDestroyed) return@loadLiveAsync
            val cache = LivePreloadStore.cache[cacheKey]
            if (cache != null && isUsableLiveCache(cache)) {
                applyPreloadedLive(cache, audienceAlreadyFiltered = kidsMode || hotMode)
            } else if (kidsMode || hotMode) {
                loadBaseLiveCacheOrNetwork(login)
            } else {
                loadCategoriesFromNetwork(login)
            }
        }
    }

    private fun loadBaseLiveCacheOrNetwork(login: LoginData) {
        val cacheKey = login.cacheKey
        LivePreloadStore.cache[cacheKey]?.let { cache ->
            if (isUsableLiveCache(cache)) {
                applyPreloadedLive(cache)
                saveSpecialLiveCache(login)
                return
            }
            LivePreloadStore.cache.remove(cacheKey)
        }
        ContentDiskCache.loadLiveAsync(this, cacheKey) {
            if (isFinishing || isDestroyed) return@loadLiveAsync
            val cache = LivePreloadStore.cache[cacheKey]
            if (cache != null && isUsableLiveCache(cache)) {
                applyPreloadedLive(cache)
                saveSpecialLiveCache(login)
            } else {
                loadCategoriesFromNetwork(login)
            }
        }
    }

    private fun isUsableLiveCache(cache: LivePreloadStore.CachedLive): Boolean {
        // A cache counts only if it has both categories and channels; either one empty forces a
        // reload.
        return cache.categories.isNotEmpty() && cache.allChannels.isNotEmpty()
    }

    /**
     * Mode keys extend the login key, so each account keeps separate kids and hot caches. Kids
     * mode wins if both flags are set.
     */
    private fun liveModeCacheKey(login: LoginData): String = when {
        kidsMode -> "${login.cacheKey}|live_kids_v3_strict"
        hotMode -> "${login.cacheKey}|live_hot_v3_strict"
        else -> login.cacheKey
    }

}
