/*
 * Plays the intent's stream URL full screen in landscape on ExoPlayer, with a button overlay and a
 * 0–1000 seek bar driven by touch and D-pad keys, and hands the stream to VlcPlayerActivity when
 * settings ask for it or the audio looks unplayable. onCreate binds views, validates the URL and
 * fills in failure-tracking ids, then either opens VLC at once or calls createPlayer. One
 * main-looper Handler runs every timed task: progress refresh, overlay and floating-button
 * auto-hide, delayed track checks and the 15 s failure timer. Resume positions go to a
 * SharedPreferences file named by the intent, and stopAndReleasePlayer runs before each finish.
 */
package com.garbevan.ultimate

import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import java.util.Locale

/**
 * The class-level opt-in covers the media3 APIs marked UnstableApi that the player setup here
 * uses.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : GarbevanActivity() {
    /**
     * Becomes true once the activity enters picture-in-picture and stays true until it returns to
     * full screen; onStop reads it to choose between closing the player and only pausing it.
     */
    private var wasInPictureInPicture = false
    private lateinit var playerView: PlayerView
    private lateinit var controlsOverlay: View
    private lateinit var btnContinue: Button
    private lateinit var btnRewind: Button
    private lateinit var btnForward: Button
    private lateinit var btnPip: Button
    private lateinit var btnVlc: Button
    private lateinit var btnFloatingPip: Button
    private lateinit var btnCast: Button
    private lateinit var btnStop: Button
    private lateinit var seekProgress: SeekBar
    private lateinit var txtPosition: TextView
    private lateinit var txtDuration: TextView
    private lateinit var txtPlaybackMaintenance: TextView
    /**
     * Null before createPlayer and again after stopAndReleasePlayer, so every use goes through a
     * safe call or an early return.
     */
    private var player: ExoPlayer? = null
    /**
     * The pending 15 s failure check, kept so clearPlaybackFailureTimer can cancel exactly that
     * Runnable.
     */
    private var playbackFailureRunnable: Runnable? = null
    private var castManager: GarbevanCastManager? = null
    /**
     * Key for the stored resume position; while it is null, saveContinuePosition writes and
     * removes nothing.
     */
    private var continueKey: String? = null
    /**
     * SharedPreferences file for resume positions, replaced in onCreate by the continue_prefs
     * extra when one is given.
     */
    private var continuePrefsName: String = "garbevan_continue_movies"
    /**
     * The URL validated in onCreate and handed to createPlayer; while it is blank, VLC handoff and
     * casting both return early.
     */
    private var currentStreamUrl: String = ""
    /**
     * True while a finger drags the seek bar, so updateProgressBar does not move the thumb under
     * the user.
     */
    private var userSeeking = false
    /**
     * Latch that lets openVlcPlayer go past its checks only once per activity, even when the error
     * path and several delayed track checks all ask for it.
     */
    private var vlcFallbackStarted = false
    /**
     * Set to true for each new player and cleared once AudioTrackPolicy reports that it applied
     * its automatic audio choice, so later track changes leave the selection alone.
     */
    private var automaticAudioSelectionPending = true
    /**
     * Module under which PlaybackFailureTracker files this playback's failures and successes;
     * onCreate replaces it through moduleFromIntent.
     */
    private var playbackFailureModule: String = "movies"
    /**
     * Content identifier reported with failures and passed on to VLC; filled in onCreate from a
     * chain of fallbacks.
     */
    private var playbackFailureContentId: String = ""

    /**
     * One main-looper handler carries every delayed task in this activity, which lets onDestroy
     * cancel them in one place.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Refreshes the time labels and seek bar, then reposts itself every 500 ms only while the
     * overlay is visible, so the loop ends by itself once the controls hide.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgressBar()
            if (controlsOverlay.visibility == View.VISIBLE) {
                progressHandler.postDelayed(this, 500L)
            }
        }
    }
    /**
     * Posted by scheduleControlsAutoHide; it checks visibility again because a key or button may
     * already have hidden the controls.
     */
    private val autoHideControlsRunnable = Runnable {
        if (controlsOverlay.visibility == View.VISIBLE) {
            hidePlaybackControls()
        }
    }
    /**
     * Hides the floating PiP and cast buttons; showFloatingPipTemporary cancels and reposts it, so
     * each touch restarts the count.
     */
    private val autoHidePipRunnable = Runnable {
        btnFloatingPip.visibility = View.GONE
        btnCast.visibility = View.GONE
    }

    /**
     * Views are bound and controls set up before the URL is checked, so the lateinit fields
     * already hold their views on every return path, including the error dialog ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        supportActionBar?.hide()
        hideSystemUi()
        setContentView(R.layout.activity_player)

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        // A launcher can pass hide_back=true to remove the on-screen back button; the hardware
        // back key still reaches onBackPressed.
        val hideBack = intent.getBooleanExtra("hide_back", false)
        if (hideBack) btnBack.visibility = View.GONE
        btnBack.setOnClickListener { closePlayer() }

        playerView = findViewById(R.id.playerView)
        controlsOverlay = findViewById(R.id.playerControlsOverlay)
        btnContinue = findViewById(R.id.btnPlayerContinue)
        btnRewind = findViewById(R.id.btnPlayerRewind)
        btnForward = findViewById(R.id.btnPlayerForward)
        btnPip = findViewById(R.id.btnPlayerPip)
        btnVlc = findViewById(R.id.btnPlayerVlc)
        btnFloatingPip = findViewById(R.id.btnPlayerFloatingPip)
        btnCast = findViewById(R.id.btnPlayerCast)
        btnStop = findViewById(R.id.btnPlayerStop)
        seekProgress = findViewById(R.id.seekPlayerProgress)
        txtPosition = findViewById(R.id.txtPlayerPosition)
        txtDuration = findViewById(R.id.txtPlayerDuration)
        txtPlaybackMaintenance = findViewById(R.id.txtPlaybackMaintenance)
        // Created up front for the cast button and released in onDestroy.
        castManager = GarbevanCastManager(this)
        setupControls()
        setupTouchControls()

        // A missing extra becomes an empty string before the usability check.
        val streamUrl = intent.getStringExtra("stream_url").orEmpty()
        continueKey = intent.getStringExtra("continue_key")
        continuePrefsName = intent.getStringExtra("continue_prefs") ?: "garbevan_continue_movies"
        // For an unusable URL both dialog buttons just finish the activity, and onCreate returns
        // before any player or failure timer exists.
        if (!SafeContentLauncher.isUsableStreamUrl(streamUrl)) {
            GarbevanMessageDialog.show(
                this,
                "Conteudo temporariamente indisponivel",
                "Nao foi possivel iniciar a reproducao.",
                "VOLTAR",
                "FECHAR",
                { finish() },
                { finish() }
            )
            return
        }
        currentStreamUrl = streamUrl
        // Taken from the explicit extra, or derived from the prefs name and key, by
        // PlaybackFailureTracker.
        playbackFailureModule = PlaybackFailureTracker.moduleFromIntent(
            intent.getStringExtra("garbevan_failure_module"),
            continuePrefsName,
            continueKey
        )
        // Each blank step falls through: with no failure extra and continueKey "m42" the id is
        // "m42"; with neither, it is the stream URL itself.
        playbackFailureContentId = intent.getStringExtra("garbevan_failure_content_id")
            .orEmpty()
            .ifBlank { continueKey.orEmpty() }
            .ifBlank { currentStreamUrl }

        // When VLC opens here no ExoPlayer is ever built, so openVlcPlayer passes on the intent's
        // own resume_position.
        if (shouldOpenCompatiblePlayerImmediately()) {
            openVlcPlayer(autoFallback = false)
            return
        }

        // Any exception while building, preparing or starting the player is caught here and shown
        // as the same unavailable dialog.
        val started = runCatching {
            createPlayer(streamUrl)
        }.isSuccess
        if (!started) {
            GarbevanMessageDialog.show(
                this,
                "Conteudo temporariamente indisponivel",
                "Nao foi possivel iniciar a reproducao.",
                "VOLTAR",
                "FECHAR",
                { finish() },
                { finish() }
            )
        }
    }

    /**
     * Handles remote keys on ACTION_DOWN only. While the overlay is hidden, arrow and select keys
     * first reveal the controls without pausing and act in the same press; keys not consumed here
     * fall to the default dispatch, which moves focus or clicks the focused view.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // With a button focused, Down jumps to the seek bar; with the seek bar focused it
                // falls through to the seek bar's own key listener, which sends focus to
                // btnContinue.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (controlsOverlay.visibility != View.VISIBLE) {
                        showControlsWithoutPause()
                        seekProgress.requestFocus()
                        return true
                    }
                    if (isPlayerButtonFocused()) {
                        seekProgress.requestFocus()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (controlsOverlay.visibility != View.VISIBLE) {
                        showControlsWithoutPause()
                        btnContinue.requestFocus()
                        return true
                    }
                    if (seekProgress.hasFocus()) {
                        btnContinue.requestFocus()
                        return true
                    }
                }
                // Back closes a visible overlay first; otherwise it falls through and
                // onBackPressed closes the player.
                KeyEvent.KEYCODE_BACK -> {
                    if (controlsOverlay.visibility == View.VISIBLE) {
                        hidePlaybackControls()
                        return true
                    }
                }
                // With the overlay hidden, one press both shows the controls and seeks, leaving
                // focus on the seek bar so further presses keep seeking.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (controlsOverlay.visibility != View.VISIBLE) {
                        showControlsWithoutPause()
                        seekProgress.requestFocus()
                        seekBy(-REWIND_MS, keepFocusOnSeek = true)
                        return true
                    }
                    if (seekProgress.hasFocus()) {
                        seekBy(-REWIND_MS, keepFocusOnSeek = true)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (controlsOverlay.visibility != View.VISIBLE) {
                        showControlsWithoutPause()
                        seekProgress.requestFocus()
                        seekBy(FORWARD_MS, keepFocusOnSeek = true)
                        return true
                    }
                    if (seekProgress.hasFocus()) {
                        seekBy(FORWARD_MS, keepFocusOnSeek = true)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // From a hidden overlay, a playing stream is paused with the controls shown,
                    // and a paused one resumes with them hidden again.
                    if (controlsOverlay.visibility != View.VISIBLE) {
                        showControlsWithoutPause()
                        togglePlaybackFromRemote()
                        return true
                    }
                    // When a control button has focus, center, enter and space go to the default
                    // dispatch, which clicks it; the media key, which no button handles, toggles.
                    if (isPlayerButtonFocused() && event.keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return super.dispatchKeyEvent(event)
                    togglePlaybackFromRemote()
                    return true
                }
                // Media pause always shows the overlay with playback paused, and media play always
                // resumes and hides it, whatever has focus.
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    showPlaybackControls(pause = true)
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    continuePlayback()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The overlay starts hidden with the player view focused; the seek bar runs 0–1000, so a
     * position maps to duration * progress / 1000.
     */
    private fun setupControls() {
        controlsOverlay.visibility = View.GONE
        playerView.isFocusable = true
        playerView.isFocusableInTouchMode = true
        playerView.requestFocus()
        seekProgress.max = 1000
        seekProgress.isFocusable = true
        seekProgress.isFocusableInTouchMode = true
        // While the overlay is shown and the seek bar has focus, dispatchKeyEvent consumes left,
        // right, up, center and enter first, so Down is the key that normally reaches this
        // listener.
        seekProgress.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    seekBy(-REWIND_MS, keepFocusOnSeek = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    seekBy(FORWARD_MS, keepFocusOnSeek = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    btnContinue.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    togglePlaybackFromRemote()
                    true
                }
                else -> false
            }
        }
        seekProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user-driven changes seek; the programmatic updates from updateProgressBar
            // arrive with fromUser false and do not loop back into seekToProgress.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) seekToProgress(progress)
            }
            // A drag blocks the progress refresher; on release the final thumb position is applied
            // once more and the refresher resumes.
            override fun onStartTrackingTouch(seekBar: SeekBar) { userSeeking = true }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                userSeeking = false
                seekToProgress(seekProgress.progress)
            }
        })
        // Clearing the tint lets the drawables set by applyThemeControls show in their own colors.
        arrayOf(btnRewind, btnContinue, btnForward, btnStop, btnPip, btnVlc, btnFloatingPip, btnCast).forEach {
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.backgroundTintList = null
        }
        btnVlc.text = "AUDIO VLC"
        applyThemeControls()
        // Picture-in-picture needs API 26, so below it both PiP buttons are removed before
        // configureControlFocusNavigation reads btnPip's visibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            btnPip.visibility = View.GONE
            btnFloatingPip.visibility = View.GONE
        }
        configureControlFocusNavigation()
        // Starts hidden; showFloatingPipTemporary reveals it again on the touch layout.
        btnCast.visibility = View.GONE

        btnContinue.setOnClickListener { togglePlaybackFromRemote() }
        // Button seeks leave focus on the button, unlike key-driven seeks, which pull focus to the
        // seek bar.
        btnRewind.setOnClickListener { seekBy(-REWIND_MS, keepFocusOnSeek = false) }
        btnForward.setOnClickListener { seekBy(FORWARD_MS, keepFocusOnSeek = false) }
        btnStop.setOnClickListener { closePlayer() }
        btnPip.setOnClickListener { enterMobilePictureInPicture(force = true) }
        btnVlc.setOnClickListener { openVlcPlayer(autoFallback = false) }
        btnFloatingPip.setOnClickListener { enterMobilePictureInPicture(force = true) }
        btnCast.setOnClickListener { castCurrentMedia() }
    }

    /**
     * Every touch event is consumed. On finger lift the view reports a click for accessibility,
     * the floating buttons flash, and a hidden overlay is shown with a 3 s auto-hide; a tap while
     * the overlay is already visible only restarts the floating-button timer.
     */
    private fun setupTouchControls() {
        playerView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    v.performClick()
                    showFloatingPipTemporary()
                    if (controlsOverlay.visibility != View.VISIBLE) {
                        showControlsWithoutPause()
                        scheduleControlsAutoHide()
                    }
                    true
                }
                else -> true
            }
        }
    }

    /**
     * Builds and starts one ExoPlayer for the URL. The listener and view are attached before
     * prepare so callbacks from preparation reach them, and the failure timer starts last,
     * counting from the play request.
     */
    private fun createPlayer(streamUrl: String) {
        currentStreamUrl = streamUrl
        automaticAudioSelectionPending = true
        val trackSelector = AudioTrackPolicy.createTrackSelector(this, 2)
        // Text tracks of undetermined language are not picked automatically, and subtitle tracks
        // flagged as forced are ignored during selection.
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setSelectUndeterminedTextLanguage(false)
                .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_FORCED)
        )
        // Extension decoders are preferred over platform ones when present, and decoder fallback
        // lets ExoPlayer try another decoder when the first fails to initialize.
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)
        player = ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().setUserAgent(streamUserAgent()).setAllowCrossProtocolRedirects(true)))
            .build()
        // Network wake mode holds wake and Wi-Fi locks during playback, so streaming continues
        // while the screen is off.
        player?.setWakeMode(C.WAKE_MODE_NETWORK)
        player?.addListener(object : Player.Listener {
            // The screen-on flag follows the actual playing state, so a user pause or buffering
            // lets the screen sleep.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                setPlaybackKeepScreenOn(isPlaying)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                    setPlaybackKeepScreenOn(false)
                }
                // Reaching the end saves with playbackEnded=true, letting MovieContinuePolicy
                // decide whether the resume entry is dropped.
                if (playbackState == Player.STATE_ENDED) {
                    saveContinuePosition(playbackEnded = true)
                }
                // READY cancels the pending failure check, hides any maintenance message already
                // shown and records a success for the module.
                if (playbackState == Player.STATE_READY) {
                    clearPlaybackFailureTimer()
                    hidePlaybackMaintenance()
                    PlaybackFailureTracker.recordSuccess(this@PlayerActivity, playbackFailureModule)
                }
            }

            // Errors that match none of the audio or decoder checks leave the player in its error
            // state, where the failure timer may then show the maintenance message.
            override fun onPlayerError(error: PlaybackException) {
                setPlaybackKeepScreenOn(false)
                if (shouldFallbackToVlc(error)) {
                    openVlcPlayer(autoFallback = true)
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // The automatic audio choice is retried on each track change until
                // AudioTrackPolicy reports success.
                if (automaticAudioSelectionPending && player?.let { AudioTrackPolicy.applyAutomaticSelection(it, tracks) } == true) {
                    automaticAudioSelectionPending = false
                }
                // Each track change posts its own check, run 1200 ms later. Several may fire, but
                // the vlcFallbackStarted guard in openVlcPlayer makes every call after the first a
                // no-op, and none opens VLC once the player is closing.
                progressHandler.postDelayed({
                    if (!isFinishing && shouldFallbackToVlc(tracks)) openVlcPlayer(autoFallback = true)
                }, 1200L)
            }
        })

        playerView.player = player
        player?.setMediaItem(MediaItem.fromUri(streamUrl))
        player?.prepare()
        // A positive resume_position starts from that point; zero or a missing extra starts at the
        // beginning.
        val resumePosition = intent.getLongExtra("resume_position", 0L)
        if (resumePosition > 0L) player?.seekTo(resumePosition)
        player?.play()
        playerView.requestFocus()
        schedulePlaybackFailureTimer()
    }

    /**
     * True means ExoPlayer is skipped. With no force_vlc extra and no saved choice,
     * preferred_player reads "auto", so VLC opens; an explicit force_vlc=false keeps playback here
     * whatever the setting.
     */
    private fun shouldOpenCompatiblePlayerImmediately(): Boolean {
        // Without a force_vlc extra the saved player decides: "Player interno" plays here on
        // ExoPlayer, every other choice opens VLC.
        val preferredPlayer = getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE).getString("preferred_player", "auto")
        return intent.getBooleanExtra("force_vlc", preferredPlayer != "interno")
    }

    /**
     * Links left and right focus along rewind, continue, stop, forward, PiP (when shown) and VLC;
     * VLC's right link points to itself so focus stops at the row's end. The floating PiP and cast
     * buttons take no part in these links.
     */
    private fun configureControlFocusNavigation() {
        btnRewind.nextFocusRightId = btnContinue.id
        btnContinue.nextFocusLeftId = btnRewind.id
        btnContinue.nextFocusRightId = btnStop.id
        btnStop.nextFocusLeftId = btnContinue.id
        btnStop.nextFocusRightId = btnForward.id
        btnForward.nextFocusLeftId = btnStop.id
        if (btnPip.visibility == View.VISIBLE) {
            btnForward.nextFocusRightId = btnPip.id
            btnPip.nextFocusLeftId = btnForward.id
            btnPip.nextFocusRightId = btnVlc.id
            btnVlc.nextFocusLeftId = btnPip.id
        } else {
            btnForward.nextFocusRightId = btnVlc.id
            btnVlc.nextFocusLeftId = btnForward.id
        }
        btnVlc.nextFocusRightId = btnVlc.id
    }

    private fun streamUserAgent(): String {
        return GarbevanStreamCompat.userAgent(this)
    }

    /**
     * Shows the overlay and moves focus to btnContinue; with pause=true it also pauses and drops
     * the screen-on flag at once. The progress loop is removed before posting so only one copy
     * runs.
     */
    private fun showPlaybackControls(pause: Boolean) {
        if (pause) {
            player?.pause()
            setPlaybackKeepScreenOn(false)
        }
        showFloatingPipTemporary()
        controlsOverlay.visibility = View.VISIBLE
        updateProgressBar()
        updatePlayButtonText()
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.post(progressRunnable)
        btnContinue.requestFocus()
        hideSystemUi()
    }

    /**
     * Same steps as showPlaybackControls but without pausing and without moving focus, so each
     * caller picks the focused control itself.
     */
    private fun showControlsWithoutPause() {
        showFloatingPipTemporary()
        controlsOverlay.visibility = View.VISIBLE
        updateProgressBar()
        updatePlayButtonText()
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.post(progressRunnable)
        hideSystemUi()
    }

    /**
     * Cancels the refresh loop and any pending auto-hide before hiding, then gives focus back to
     * the player view.
     */
    private fun hidePlaybackControls() {
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.removeCallbacks(autoHideControlsRunnable)
        controlsOverlay.visibility = View.GONE
        playerView.requestFocus()
        hideSystemUi()
    }

    /**
     * Does nothing before a player exists or after it has been released.
     */
    private fun togglePlaybackFromRemote() {
        val current = player ?: return
        if (current.isPlaying) showPlaybackControls(pause = true) else continuePlayback()
    }

    /**
     * Resuming always hides the overlay and cancels its timers, whatever state the overlay was in.
     */
    private fun continuePlayback() {
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.removeCallbacks(autoHideControlsRunnable)
        controlsOverlay.visibility = View.GONE
        player?.play()
        updatePlayButtonText()
        playerView.requestFocus()
        hideSystemUi()
    }

    private fun updatePlayButtonText() {
        btnContinue.text = if (player?.isPlaying == true) "PAUSAR" else "CONTINUAR"
    }

    /**
     * Example: at 5 s a 10 s rewind gives -5 s, clamped to 0; 20 s before the end of a known
     * duration, a 30 s forward stops at the duration. With no positive duration, such as
     * C.TIME_UNSET, only the lower bound applies. Every seek restarts the 3 s auto-hide.
     */
    private fun seekBy(deltaMs: Long, keepFocusOnSeek: Boolean) {
        val current = player ?: return
        val duration = current.duration.takeIf { it > 0L }
        val target = (current.currentPosition + deltaMs).coerceAtLeast(0L)
        current.seekTo(if (duration != null) target.coerceAtMost(duration) else target)
        updateProgressBar()
        if (keepFocusOnSeek) seekProgress.requestFocus()
        scheduleControlsAutoHide()
    }

    /**
     * Example: progress 250 of a 7,200,000 ms item seeks to 7,200,000 * 250 / 1000 = 1,800,000 ms.
     * Multiplying before dividing keeps precision, and without a positive duration nothing
     * happens.
     */
    private fun seekToProgress(progress: Int) {
        val current = player ?: return
        val duration = current.duration.takeIf { it > 0L } ?: return
        current.seekTo(duration * progress / 1000L)
        updateProgressBar()
        scheduleControlsAutoHide()
    }

    /**
     * Removing before posting keeps one pending hide, so each interaction restarts the full 3 s.
     */
    private fun scheduleControlsAutoHide() {
        progressHandler.removeCallbacks(autoHideControlsRunnable)
        progressHandler.postDelayed(autoHideControlsRunnable, CONTROLS_AUTO_HIDE_MS)
    }

    /**
     * Does nothing below API 26 or while already in PiP, where the buttons would have no use.
     */
    private fun showFloatingPipTemporary() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isInPictureInPictureMode) {
            btnFloatingPip.visibility = View.VISIBLE

            // The cast button is only offered on the touch (mobile home) layout.
            if (MobileHomeActivity.shouldUseMobileHome(this)) {
                btnCast.visibility = View.VISIBLE
            }

            progressHandler.removeCallbacks(autoHidePipRunnable)
            progressHandler.postDelayed(autoHidePipRunnable, PIP_BUTTON_AUTO_HIDE_MS)
        }
    }

    /**
     * Example: position 1,800,000 of 7,200,000 ms shows 30:00 and 2:00:00 with progress 250. The
     * position is clamped to the duration so the bar never passes 1000, and an unknown duration
     * shows "--:--" with the bar at 0.
     */
    private fun updateProgressBar() {
        if (userSeeking) return
        val current = player ?: return
        val position = current.currentPosition.coerceAtLeast(0L)
        val duration = current.duration.takeIf { it > 0L }
        txtPosition.text = formatTime(position)
        txtDuration.text = if (duration != null) formatTime(duration) else "--:--"
        seekProgress.progress = if (duration != null) {
            (position.coerceAtMost(duration) * 1000L / duration).toInt()
        } else {
            0
        }
    }

    /**
     * Identity checks against the eight overlay buttons; the seek bar is not among them, which
     * lets dispatchKeyEvent handle seek-bar focus on its own.
     */
    private fun isPlayerButtonFocused(): Boolean {
        val focused = currentFocus
        return focused === btnContinue ||
            focused === btnRewind ||
            focused === btnForward ||
            focused === btnStop ||
            focused === btnPip ||
            focused === btnVlc ||
            focused === btnFloatingPip ||
            focused === btnCast
    }

    /**
     * Matches either decoder error code, or any of the words audio, decoder, ac3, eac3 or dts in
     * the lowercased message or cause message; any such error sends playback to VLC.
     */
    private fun shouldFallbackToVlc(error: PlaybackException): Boolean {
        val message = listOfNotNull(error.message, error.cause?.message).joinToString(" ").lowercase(Locale.ROOT)
        return error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            message.contains("audio") ||
            message.contains("decoder") ||
            message.contains("ac3") ||
            message.contains("eac3") ||
            message.contains("dts")
    }

    /**
     * Scans one snapshot of track groups. It returns true at once when any audio track's MIME type
     * or codec string matches isAudioRiskForOldBoxes, even if that group is supported; otherwise
     * true only when video is playable, audio exists and no audio group is supported. Example:
     * supported video with only an unsupported Opus group gives true; adding a supported AAC group
     * gives false.
     */
    private fun shouldFallbackToVlc(tracks: Tracks): Boolean {
        var hasSupportedVideo = false
        var hasAudio = false
        var hasSupportedAudio = false
        tracks.groups.forEach { group ->
            when (group.type) {
                C.TRACK_TYPE_VIDEO -> {
                    if (group.isSupported) hasSupportedVideo = true
                }
                C.TRACK_TYPE_AUDIO -> {
                    if (group.isSupported) hasSupportedAudio = true
                    repeat(group.length) { index ->
                        val format = group.getTrackFormat(index)
                        val mime = format.sampleMimeType.orEmpty().lowercase(Locale.ROOT)
                        val codecs = format.codecs.orEmpty().lowercase(Locale.ROOT)
                        if (mime.isAudioRiskForOldBoxes() || codecs.isAudioRiskForOldBoxes()) return true
                    }
                    hasAudio = true
                }
            }
        }
        return hasSupportedVideo && hasAudio && !hasSupportedAudio
    }

    /**
     * Case-sensitive substring test, so callers lowercase first; "audio/eac3-joc" and the codec
     * string "ec-3" both match.
     */
    private fun String.isAudioRiskForOldBoxes(): Boolean {
        return contains("ac3") ||
            contains("eac3") ||
            contains("ac-3") ||
            contains("ec-3") ||
            contains("ac4") ||
            contains("dts") ||
            contains("truehd")
    }

    /**
     * Goes past its checks at most once per activity, because the latch is set before anything
     * else. It saves the resume entry, releases ExoPlayer, hands URL, title, continue keys,
     * failure-tracking ids and position to VlcPlayerActivity, then finishes.
     */
    private fun openVlcPlayer(autoFallback: Boolean) {
        if (currentStreamUrl.isBlank()) return
        if (vlcFallbackStarted) return
        vlcFallbackStarted = true
        if (autoFallback) Toast.makeText(this, "Audio incompativel. Abrindo player compativel.", Toast.LENGTH_LONG).show()
        saveContinuePosition()
        // Read before stopAndReleasePlayer clears the player; with no player, the intent's
        // resume_position is passed on unchanged.
        val resumePosition = player?.currentPosition ?: intent.getLongExtra("resume_position", 0L)
        stopAndReleasePlayer()
        startActivity(
            Intent(this, VlcPlayerActivity::class.java)
                .putExtra("stream_url", currentStreamUrl)
                .putExtra("title", currentCastTitle())
                .putExtra("continue_key", continueKey)
                .putExtra("continue_prefs", continuePrefsName)
                .putExtra("garbevan_failure_module", playbackFailureModule)
                .putExtra("garbevan_failure_content_id", playbackFailureContentId)
                .putExtra("resume_position", resumePosition)
        )
        finish()
    }

    /**
     * Each button gets a themed rounded background; on focus it swaps to the focus fill with a
     * thicker stroke and scales to 105% over 90 ms, then returns on blur.
     */
    private fun applyThemeControls() {
        val theme = GarbevanTheme.current(this)
        val focus = theme.color(theme.focus)
        val focusFill = theme.color(theme.focusFill)
        val surface = theme.color(theme.card)
        val stroke = theme.color(theme.cardStroke)
        val textColor = theme.color(theme.text)
        // Local factories build a new drawable on each call, so no two buttons or focus states
        // share one mutable GradientDrawable.
        fun normal() = roundedControlDrawable(withAlpha(surface, 235), stroke, 2)
        fun focused() = roundedControlDrawable(focusFill, focus, 4)
        arrayOf(btnRewind, btnContinue, btnForward, btnStop, btnPip, btnVlc, btnFloatingPip, btnCast).forEach { button ->
            button.backgroundTintList = null
            button.background = normal()
            button.setTextColor(textColor)
            button.setOnFocusChangeListener { view, hasFocus ->
                view.background = if (hasFocus) focused() else normal()
                view.animate()
                    .scaleX(if (hasFocus) 1.05f else 1f)
                    .scaleY(if (hasFocus) 1.05f else 1f)
                    .setDuration(90)
                    .start()
            }
        }
        // The overlay tints the video with the theme's root color at alpha 160 of 255.
        controlsOverlay.setBackgroundColor(withAlpha(theme.color(theme.root), 160))
        seekProgress.progressTintList = ColorStateList.valueOf(focus)
        seekProgress.thumbTintList = ColorStateList.valueOf(focus)
        seekProgress.progressBackgroundTintList = ColorStateList.valueOf(withAlpha(stroke, 175))
        txtPosition.setTextColor(textColor)
        txtDuration.setTextColor(textColor)
    }

    /**
     * Sizes are in dp scaled by density: at density 2.0 the corners are 16 px and a 2 dp stroke is
     * 4 px; the stroke never drops below 1 px.
     */
    private fun roundedControlDrawable(fill: Int, stroke: Int, strokeDp: Int): GradientDrawable {
        val scale = resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 8f * scale
            setColor(fill)
            setStroke((strokeDp * scale).toInt().coerceAtLeast(1), stroke)
        }
    }

    /**
     * Keeps the RGB channels and replaces alpha, clamped to 0–255; withAlpha(0xFF102030, 160)
     * gives 0xA0102030.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }

    private fun castCurrentMedia() {
        if (currentStreamUrl.isBlank()) return
        if (castManager?.cast(currentStreamUrl, currentCastTitle(), false) == true) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(currentStreamUrl)).apply {
            // setDataAndType replaces the data set by the constructor and adds the MIME type, so
            // video-capable apps are offered in the chooser.
            setDataAndType(Uri.parse(currentStreamUrl), "video/*")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching {
            startActivity(Intent.createChooser(intent, "Transmitir mídia"))
        }.onFailure { error ->
            if (error is ActivityNotFoundException) {
                Toast.makeText(this, "Instale um app compatível com Cast/DLNA para transmitir esta mídia", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Cast de mídia indisponível neste aparelho", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uses the title extra, then the name extra, then the app name as the last default.
     */
    private fun currentCastTitle(): String {
        return intent.getStringExtra("title")
            ?: intent.getStringExtra("name")
            ?: "Garbevan Ultimate"
    }

    /**
     * Example: 3,725,000 ms is 3725 s, shown as 1:02:05; 65,000 ms shows 01:05. Locale.US keeps
     * the digits ASCII.
     */
    private fun formatTime(ms: Long): String {
        val totalSeconds = ms / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Saved on every pause, so the resume point is written whenever the activity leaves the
     * foreground, including on the way into PiP.
     */
    override fun onPause() {
        saveContinuePosition()
        super.onPause()
    }

    /**
     * Pressing home or switching apps tries PiP with force=false, which on this path requires the
     * touch layout and a playing player.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterMobilePictureInPicture(force = false)
    }

    /**
     * Entering PiP hides the overlay and floating button so only video shows in the small window.
     * Returning to full screen from PiP resumes playback, restores the screen-on flag from
     * isPlaying and hides the system bars again.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        wasInPictureInPicture = wasInPictureInPicture || isInPictureInPictureMode
        btnFloatingPip.visibility = View.GONE
        if (isInPictureInPictureMode) {
            controlsOverlay.visibility = View.GONE
        } else {
            if (wasInPictureInPicture) {
                wasInPictureInPicture = false
                setPlaybackKeepScreenOn(player?.isPlaying == true)
                hideSystemUi()
                player?.play()
            }
        }
    }

    /**
     * Once PiP has been used, reaching onStop saves, releases and finishes, ending playback;
     * otherwise the player is only paused and kept for when the activity returns.
     */
    override fun onStop() {
        super.onStop()
        setPlaybackKeepScreenOn(false)
        if (wasInPictureInPicture) {
            saveContinuePosition()
            stopAndReleasePlayer()
            finish()
            return
        }
        player?.pause()
    }

    /**
     * Reached when dispatchKeyEvent did not consume back: a visible overlay is hidden, otherwise
     * the player saves and closes.
     */
    override fun onBackPressed() {
        if (controlsOverlay.visibility == View.VISIBLE) {
            hidePlaybackControls()
            return
        }
        closePlayer()
    }

    /**
     * Cancels every handler task first so none runs against a released player, then saves and
     * releases. After an earlier close the player is already null, so the save sees position and
     * duration 0, and MovieContinuePolicy decides whether the stored entry is removed.
     */
    override fun onDestroy() {
        clearPlaybackFailureTimer()
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.removeCallbacks(autoHideControlsRunnable)
        progressHandler.removeCallbacks(autoHidePipRunnable)
        castManager?.release()
        saveContinuePosition()
        super.onDestroy()
        stopAndReleasePlayer()
    }

    /**
     * Keeps one timer at a time by clearing any earlier check before posting. After 15 s, any
     * state other than READY (buffering, idle after an error, ended) shows the maintenance
     * message.
     */
    private fun schedulePlaybackFailureTimer() {
        clearPlaybackFailureTimer()
        val failureRunnable = Runnable {
            if (player?.playbackState != Player.STATE_READY) finalizePlaybackFailure()
        }
        playbackFailureRunnable = failureRunnable
        progressHandler.postDelayed(failureRunnable, 15000L)
    }

    /**
     * With no timer pending this only sets the field to null again.
     */
    private fun clearPlaybackFailureTimer() {
        playbackFailureRunnable?.let(progressHandler::removeCallbacks)
        playbackFailureRunnable = null
    }

    /**
     * Shows the module's maintenance text over the video and records the failure; when the
     * tracker's result says so, SystemHealthAlertManager offers a switch. The view focused
     * beforehand gets focus back in that offer's callback, if the activity is still alive and the
     * view is still focusable and visible.
     */
    private fun finalizePlaybackFailure() {
        txtPlaybackMaintenance.text = PlaybackFailureTracker.maintenanceMessage(playbackFailureModule)
        val theme = GarbevanTheme.current(this)
        txtPlaybackMaintenance.background = roundedControlDrawable(
            fill = Color.parseColor("#DD050806"),
            stroke = theme.color(theme.focus),
            strokeDp = 2
        )
        txtPlaybackMaintenance.visibility = View.VISIBLE
        val previousFocus = currentFocus
        val writeResult = PlaybackFailureTracker.recordFailure(this, playbackFailureModule, playbackFailureContentId)
        if (!writeResult.shouldOfferSwitch) return
        SystemHealthAlertManager.showPlaybackFailureOffer(this, playbackFailureModule) {
            if (isFinishing || isDestroyed) return@showPlaybackFailureOffer
            previousFocus?.takeIf { it.isFocusable && it.visibility == View.VISIBLE }?.requestFocus()
        }
    }

    private fun hidePlaybackMaintenance() {
        txtPlaybackMaintenance.visibility = View.GONE
    }

    /**
     * Detaches the view, stops, releases and clears the field, so later player calls become
     * no-ops; a second call only clears the flag and the view's player.
     */
    private fun stopAndReleasePlayer() {
        setPlaybackKeepScreenOn(false)
        playerView.player = null
        player?.stop()
        player?.release()
        player = null
    }

    private fun setPlaybackKeepScreenOn(active: Boolean) {
        if (active) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Saves before releasing, because saveContinuePosition reads the position from the live
     * player.
     */
    private fun closePlayer() {
        saveContinuePosition()
        stopAndReleasePlayer()
        finish()
    }

    /**
     * Stores "millis|position" under continueKey; with continueKey "m42" and position 754,000 ms
     * the value is the current time in ms, a bar, then 754000. MovieContinuePolicy's removal check
     * runs first, and a non-positive position otherwise leaves any existing entry untouched.
     */
    private fun saveContinuePosition(playbackEnded: Boolean = false) {
        val key = continueKey ?: return
        val current = player
        val position = current?.currentPosition ?: 0L
        val duration = current?.duration ?: 0L
        val preferences = getSharedPreferences(continuePrefsName, Context.MODE_PRIVATE)
        if (MovieContinuePolicy.shouldRemove(continuePrefsName, position, duration, playbackEnded)) {
            preferences.edit().remove(key).apply()
            return
        }
        if (position <= 0L) return
        preferences.edit()
            .putString(key, "${System.currentTimeMillis()}|$position")
            .apply()
    }

    /**
     * force=true, from the buttons, skips the touch-layout and playing checks and toasts when
     * entry fails; force=false, from onUserLeaveHint, needs both and fails silently. The window is
     * 16:9, and on API 31 and above auto-enter is also enabled.
     */
    private fun enterMobilePictureInPicture(force: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!force && !MobileHomeActivity.shouldUseMobileHome(this)) return
        if (isFinishing || isInPictureInPictureMode) return
        if (!force && player?.isPlaying != true) return
        runCatching {
            hidePlaybackControls()
            val builder = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(true)
            }
            val params = builder.build()
            if (!enterPictureInPictureMode(params) && force) {
                Toast.makeText(this, "Picture-in-picture bloqueado nas configuracoes do Android", Toast.LENGTH_LONG).show()
            }
        }.onFailure {
            if (force) {
                Toast.makeText(this, "Picture-in-picture bloqueado nas configuracoes do Android", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Sticky immersive mode lets a swipe show the bars briefly before they hide again; it is
     * applied again after each overlay change.
     */
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Times in ms: 10 s rewind, 30 s forward, 3 s overlay auto-hide, 4 s floating-button
     * auto-hide.
     */
    companion object {
        private const val REWIND_MS = 10_000L
        private const val FORWARD_MS = 30_000L
        private const val CONTROLS_AUTO_HIDE_MS = 3_000L
        private const val PIP_BUTTON_AUTO_HIDE_MS = 4_000L
    }
}
