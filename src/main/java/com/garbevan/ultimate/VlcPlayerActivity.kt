/*
 * Plays one network stream full-screen in landscape with libVLC and wraps it in a themed overlay
 * of buttons and a seek bar that works by remote d-pad or by touch. onCreate reads intent extras
 * for the URL, resume point and preferences file, wires the views and creates the player. libVLC
 * events then toggle keep-screen-on, start automatic audio track choice and clear a 15-second
 * failure timer. One main-looper handler runs all the timing: a 500 ms progress loop, a 3.5-second
 * overlay auto-hide, and the delayed audio, resume and failure tasks. Progress is saved on stop,
 * close, end of media and destroy, and the player and LibVLC instance are released in onDestroy.
 */
package com.garbevan.ultimate

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import java.util.Locale
import kotlin.math.max

class VlcPlayerActivity : GarbevanActivity() {

    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var controlsOverlay: View
    private lateinit var btnBack: Button
    private lateinit var btnPlay: Button
    private lateinit var btnRewind: Button
    private lateinit var btnForward: Button
    private lateinit var seekProgress: SeekBar
    private lateinit var txtPosition: TextView
    private lateinit var txtDuration: TextView
    private lateinit var txtVlcMaintenance: TextView
    /**
     * Holds the pending failure check so clearPlaybackFailureTimer can cancel exactly that
     * runnable; it is null when no check is armed.
     */
    private var playbackFailureRunnable: Runnable? = null

    private var libVlc: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Preferences key under which the resume position is stored; when it is null,
     * saveContinuePosition writes nothing.
     */
    private var continueKey: String? = null
    private var continuePrefsName: String = "garbevan_continue_movies"
    private var playbackFailureModule: String = "movies"
    /**
     * Identifier reported to PlaybackFailureTracker; it is filled from the intent, then the
     * continue key, then the URL, and stays empty if the URL is rejected.
     */
    private var playbackFailureContentId: String = ""

    /**
     * All delayed work is posted here on the main thread, so the runnables can touch views
     * directly and onDestroy can cancel them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideControls() }
    /**
     * Reposts itself every 500 ms, so once started it keeps refreshing the time labels and bar
     * until onDestroy removes it.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgressBar()
            handler.postDelayed(this, 500)
        }
    }
    /**
     * True while a finger drags the seek bar; it stops updateProgressBar from moving the thumb
     * back to the player's time during the drag.
     */
    private var userSeeking = false
    /**
     * Makes the automatic audio choice run once per player: it is reset in createVlcPlayer and
     * cleared on success or after the last retry, so later Playing events after a resume do
     * nothing.
     */
    private var automaticAudioSelectionPending = true
    private var automaticAudioSelectionAttempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Força landscape
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        supportActionBar?.hide()
        hideSystemUi()

        setContentView(R.layout.activity_vlc_player)

        videoLayout = findViewById(R.id.vlcVideoLayout)
        controlsOverlay = findViewById(R.id.vlcControlsOverlay)
        btnBack = findViewById(R.id.btnVlcBack)
        btnPlay = findViewById(R.id.btnVlcPlay)
        btnRewind = findViewById(R.id.btnVlcRewind)
        btnForward = findViewById(R.id.btnVlcForward)
        seekProgress = findViewById(R.id.seekVlcProgress)
        txtPosition = findViewById(R.id.txtVlcPosition)
        txtDuration = findViewById(R.id.txtVlcDuration)
        txtVlcMaintenance = findViewById(R.id.txtVlcMaintenance)

        // A missing extra becomes an empty string, which the isUsableStreamUrl check below is
        // expected to reject.
        val url = intent.getStringExtra("stream_url") ?: ""
        continueKey = intent.getStringExtra("continue_key")
        continuePrefsName = intent.getStringExtra("continue_prefs") ?: "garbevan_continue_movies"
        playbackFailureModule = PlaybackFailureTracker.moduleFromIntent(
            intent.getStringExtra("garbevan_failure_module"),
            continuePrefsName,
            continueKey
        )

        btnBack.setOnClickListener { closePlayer() }
        btnPlay.setOnClickListener { togglePlayPause() }
        btnRewind.setOnClickListener { seekBy(-REWIND_MS) }
        btnForward.setOnClickListener { seekBy(FORWARD_MS) }
        applyThemeControls()
        setupSeekBar()

        // The overlay starts visible with focus on Play; the first auto-hide is only scheduled
        // from createVlcPlayer, so on the error path the controls stay up.
        controlsOverlay.visibility = View.VISIBLE
        btnPlay.requestFocus()

        // Returning here skips player creation, so mediaPlayer stays null and every control
        // handler returns early; only the dialog can close the screen.
        if (!SafeContentLauncher.isUsableStreamUrl(url)) {
            showStartupFailure()
            return
        }

        // Blank values fall through, so an empty content-id extra falls back to the continue key,
        // and with neither set the URL itself identifies the content.
        playbackFailureContentId = intent.getStringExtra("garbevan_failure_content_id")
            .orEmpty()
            .ifBlank { continueKey.orEmpty() }
            .ifBlank { url }

        setupTouchControls()

        // If LibVLC or MediaPlayer construction throws, the dialog is shown and onCreate returns
        // before the failure timer is armed; any LibVLC already assigned is still released in
        // onDestroy.
        runCatching {
            createVlcPlayer(url)
        }.onFailure {
            showStartupFailure()
            return
        }
        // Armed only after the player was created, so the 15-second failure check always has a
        // player to query.
        schedulePlaybackFailureTimer()
    }

    private fun showStartupFailure() {
        // Both dialog buttons just finish the activity; the two labels give the user two ways to
        // leave the same failed screen.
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

    private fun createVlcPlayer(url: String) {
        // Resetting here gives every new player instance a fresh round of up to four audio-track
        // attempts.
        automaticAudioSelectionPending = true
        automaticAudioSelectionAttempts = 0
        AudioTrackPolicy.refreshLanguage(this)
        val options = arrayListOf(
            "--aout=opensles",
            "--audio-time-stretch",
            "--network-caching=1800",
            "--file-caching=1200",
            "--http-reconnect",
            "--no-drop-late-frames",
            "--no-skip-frames"
        )

        // The LibVLC instance is kept in libVlc so that onDestroy can release it after the
        // MediaPlayer built on it.
        val vlc = LibVLC(this, options)
        libVlc = vlc
        mediaPlayer = MediaPlayer(vlc).apply {
            // The video is drawn into the layout from onCreate, with no subtitles view and the
            // texture-view and display-resize options turned off.
            attachViews(videoLayout, null, false, false)
            applyFillScreenMode(this)
            // libVLC calls this listener from its own thread, so each branch moves its work to the
            // UI thread with runOnUiThread before touching views or window flags.
            setEventListener { event ->
                when (event.type) {
                    // The first Playing event proves the stream works: it hides the maintenance
                    // notice, cancels the failure check and reports success. Later Playing events
                    // repeat this harmlessly.
                    MediaPlayer.Event.Playing -> runOnUiThread {
                        setPlaybackKeepScreenOn(true)
                        scheduleAutomaticAudioSelection()
                        clearPlaybackFailureTimer()
                        txtVlcMaintenance.visibility = View.GONE
                        PlaybackFailureTracker.recordSuccess(this@VlcPlayerActivity, playbackFailureModule)
                    }
                    MediaPlayer.Event.Paused,
                    MediaPlayer.Event.Stopped -> runOnUiThread {
                        setPlaybackKeepScreenOn(false)
                        updatePlayButtonText()
                    }
                    MediaPlayer.Event.EndReached -> runOnUiThread {
                        setPlaybackKeepScreenOn(false)
                        // Ending playback passes playbackEnded so MovieContinuePolicy can drop the
                        // resume entry instead of storing a position at the very end.
                        saveContinuePosition(playbackEnded = true)
                    }
                    MediaPlayer.Event.EncounteredError -> runOnUiThread {
                        setPlaybackKeepScreenOn(false)
                    }
                    // Vout arrives once a video output exists, so fill mode is set again on the
                    // live surface in case the earlier call came before it existed.
                    MediaPlayer.Event.Vout -> runOnUiThread {
                        applyFillScreenMode(this@apply)
                    }
                }
            }
            val media = Media(vlc, Uri.parse(url)).apply {
                setHWDecoderEnabled(true, true)
                addOption(":network-caching=1800")
                addOption(":http-reconnect")
            }
            setMedia(media)
            media.release()
            play()
            // The seek to the resume point is delayed 900 ms after play() so it lands once the
            // media has started opening; a zero or missing extra starts from the beginning.
            val resumePosition = intent.getLongExtra("resume_position", 0L)
            if (resumePosition > 0L) {
                handler.postDelayed({
                    mediaPlayer?.setTime(resumePosition)
                }, 900L)
            }
        }
        // A second fill-mode pass 800 ms later covers players whose first video surface was sized
        // after the attach.
        handler.postDelayed({
            mediaPlayer?.let(::applyFillScreenMode)
        }, 800L)

        // Removing before posting keeps a single progress loop running even if this method runs
        // more than once.
        handler.removeCallbacks(progressRunnable)
        handler.post(progressRunnable)
        scheduleHideControls()
    }

    private fun scheduleAutomaticAudioSelection() {
        if (!automaticAudioSelectionPending) return
        // The 250 ms delay gives libVLC time to list audio tracks after playback starts.
        handler.postDelayed({ applyAutomaticAudioSelection() }, 250L)
    }

    private fun applyAutomaticAudioSelection() {
        if (!automaticAudioSelectionPending) return
        val player = mediaPlayer ?: return

        // Track id -1 is the "disable" entry, not a real audio track
        val tracks = player.audioTracks
            ?.filter { track -> track.id != -1 }
            .orEmpty()
        // Empty track lists are retried every 350 ms; with attempts counted up to 4 there are at
        // most four checks, at about 250, 600, 950 and 1300 ms after Playing, before giving up.
        if (tracks.isEmpty()) {
            automaticAudioSelectionAttempts += 1
            if (automaticAudioSelectionAttempts < 4) {
                handler.postDelayed({ applyAutomaticAudioSelection() }, 350L)
            } else {
                automaticAudioSelectionPending = false
            }
            return
        }

        // Cleared before the policy call so that a null or out-of-range answer still ends
        // automatic selection instead of retrying.
        automaticAudioSelectionPending = false
        // The policy sees only the track names in list order, and its index maps back to the
        // filtered list; a null result leaves libVLC's default track.
        val selectedIndex = AudioTrackPolicy.preferredVlcTrackIndex(tracks.map { it.name.orEmpty() })
            ?: return
        val selectedTrack = tracks.getOrNull(selectedIndex) ?: return
        // Only switches when the chosen id differs from the current one, so no needless audio
        // reset happens.
        if (player.audioTrack != selectedTrack.id) {
            player.setAudioTrack(selectedTrack.id)
        }
    }

    /**
     * Only key-down events are handled here; key-up and unlisted keys go to the normal dispatch.
     * With the overlay hidden, left and right seek back 10 s and forward 30 s and center toggles
     * play. With the overlay visible, keys either move focus among the controls or first pull
     * focus onto Play.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val overlayVisible = controlsOverlay.visibility == View.VISIBLE
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // When a control already has focus, the framework moves focus normally and the
                    // hide timer restarts, so the overlay stays up while the user navigates.
                    if (overlayVisible && isControlFocused()) {
                        scheduleHideControls()
                        return super.dispatchKeyEvent(event)
                    }
                    if (overlayVisible) {
                        btnPlay.requestFocus()
                        scheduleHideControls()
                        return true
                    }
                    seekBy(-REWIND_MS)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (overlayVisible && isControlFocused()) {
                        scheduleHideControls()
                        return super.dispatchKeyEvent(event)
                    }
                    if (overlayVisible) {
                        btnPlay.requestFocus()
                        scheduleHideControls()
                        return true
                    }
                    seekBy(FORWARD_MS)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_SPACE -> {
                    // With a control focused, center and enter click it through the normal
                    // dispatch; no hide reschedule is done here because the clicked action decides
                    // that.
                    if (overlayVisible && isControlFocused() && event.keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return super.dispatchKeyEvent(event)
                    if (overlayVisible && event.keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        btnPlay.requestFocus()
                        scheduleHideControls()
                        return true
                    }
                    togglePlayPause()
                    return true
                }
                // Up or down on a hidden overlay only reveals it and focuses Play; it does not
                // seek or toggle playback.
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (overlayVisible && !isControlFocused()) {
                        btnPlay.requestFocus()
                        scheduleHideControls()
                        return true
                    }
                    if (!overlayVisible) {
                        showControls(moveFocus = true)
                        return true
                    }
                    scheduleHideControls()
                    return super.dispatchKeyEvent(event)
                }
                // Back always closes, saving the position first, instead of using the default back
                // handling.
                KeyEvent.KEYCODE_BACK -> {
                    closePlayer()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun setupSeekBar() {
        // A scale of 1000 steps means each step is a thousandth of the media length;
        // seekToProgress and updateProgressBar both use this scale.
        seekProgress.max = 1000
        // Left and right are consumed here so a focused bar seeks in the same 10 s and 30 s jumps
        // as the buttons instead of SeekBar's own small steps. Down is consumed so focus cannot
        // leave the overlay downward.
        seekProgress.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            scheduleHideControls()
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    seekBy(-REWIND_MS)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    seekBy(FORWARD_MS)
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    btnPlay.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> true
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    togglePlayPause()
                    true
                }
                else -> false
            }
        }
        seekProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user changes seek; the progress set by updateProgressBar has fromUser
                // false, so the 500 ms refresh does not trigger a seek.
                if (fromUser) seekToProgress(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The flag is cleared before the final seek so the following updateProgressBar
                // call is not skipped and the labels catch up.
                userSeeking = false
                seekToProgress(seekProgress.progress)
            }
        })
    }

    private fun applyThemeControls() {
        val palette = GarbevanTheme.current(this)
        val focusStroke = palette.color(palette.focus)
        val focusFill = palette.color(palette.focusFill)
        val normalFill = palette.color(palette.card)
        val normalStroke = palette.color(palette.cardStroke)
        val textColor = palette.color(palette.text)

        // These are lambdas so each use builds a new drawable, and no button shares a background
        // instance with another.
        val normalBackground = { roundedDrawable(withAlpha(normalFill, 235), normalStroke, 2) }
        val focusedBackground = { roundedDrawable(focusFill, focusStroke, 4) }
        listOf(btnRewind, btnPlay, btnBack, btnForward).forEach { button ->
            button.backgroundTintList = null
            button.background = normalBackground()
            button.setTextColor(textColor)
            // Focus swaps the background and scales the button to 106% over 90 ms, giving a
            // visible cue on TV remotes; losing focus restores both.
            button.setOnFocusChangeListener { view, focused ->
                view.background = if (focused) focusedBackground() else normalBackground()
                view.animate()
                    .scaleX(if (focused) 1.06f else 1f)
                    .scaleY(if (focused) 1.06f else 1f)
                    .setDuration(90)
                    .start()
            }
        }
        controlsOverlay.setBackgroundColor(withAlpha(palette.color(palette.root), 210))
        seekProgress.progressTintList = ColorStateList.valueOf(focusStroke)
        seekProgress.thumbTintList = ColorStateList.valueOf(focusStroke)
        seekProgress.progressBackgroundTintList =
            ColorStateList.valueOf(withAlpha(normalStroke, 170))
        txtPosition.setTextColor(textColor)
        txtDuration.setTextColor(textColor)
    }

    private fun controlButtonBackground(
        normalFill: Int,
        normalStroke: Int,
        focusedFill: Int,
        focusedStroke: Int
    ): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), roundedDrawable(focusedFill, focusedStroke, 3))
            addState(intArrayOf(android.R.attr.state_pressed), roundedDrawable(focusedFill, focusedStroke, 3))
            addState(intArrayOf(android.R.attr.state_selected), roundedDrawable(focusedFill, focusedStroke, 3))
            addState(
                intArrayOf(),
                roundedDrawable(withAlpha(normalFill, 235), normalStroke, 2)
            )
        }
    }

    private fun roundedDrawable(fillColor: Int, strokeColor: Int, strokeWidthDp: Int): GradientDrawable {
        // Sizes are given in dp and converted with the screen density; at density 2.0 the radius
        // is 20 px and a 2 dp stroke is 4 px, with at least 1 px kept on low-density screens.
        val density = resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10f * density
            setColor(fillColor)
            setStroke((strokeWidthDp * density).toInt().coerceAtLeast(1), strokeColor)
        }
    }

    private fun withAlpha(color: Int, alpha: Int): Int {
        // The alpha is clamped to 0..255 and the original alpha is dropped, so withAlpha(color,
        // 300) yields a fully opaque copy of the RGB.
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }

    private fun applyFillScreenMode(player: MediaPlayer) {
        // A null aspect ratio keeps the source aspect, and in libVLC a scale of 0 means fit to the
        // window.
        player.aspectRatio = null
        player.scale = 0f
    }

    private fun setupTouchControls() {
        // Returning true takes every touch event, so the video never passes touches on; only the
        // finger lift counts, and performClick keeps accessibility click handling intact.
        videoLayout.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                view.performClick()
                showControls()
            }
            true
        }
    }

    private fun togglePlayPause() {
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            // Pausing shows the overlay with keepVisible, so no new hide is scheduled while the
            // video is paused.
            player.pause()
            setPlaybackKeepScreenOn(false)
            updatePlayButtonText()
            showControls(keepVisible = true)
        } else {
            player.play()
            updatePlayButtonText()
            scheduleHideControls()
        }
    }

    private fun showControls(keepVisible: Boolean = false, moveFocus: Boolean = false) {
        controlsOverlay.visibility = View.VISIBLE
        updateProgressBar()
        updatePlayButtonText()
        // Focus moves to Play when asked or when no overlay control holds it, so a control the
        // user already focused keeps focus.
        if (moveFocus || !isControlFocused()) btnPlay.requestFocus()
        // Immersive flags are applied again whenever the overlay changes, in case the system bars
        // were revealed.
        hideSystemUi()
        if (!keepVisible) scheduleHideControls()
    }

    private fun hideControls() {
        controlsOverlay.visibility = View.GONE
        // Focus goes to the video so that later d-pad keys reach dispatchKeyEvent with no control
        // focused, which selects the seek and toggle branch.
        videoLayout.requestFocus()
        hideSystemUi()
    }

    private fun scheduleHideControls() {
        // Removing first makes every call restart the full 3.5-second countdown instead of adding
        // a second hide.
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, 3500)
    }

    private fun seekBy(deltaMs: Long) {
        val player = mediaPlayer ?: return
        // A length of zero or less means the length is not known yet; the target is then only
        // clamped at zero. Example: time 5000 minus 10000 gives 0, and with length 7200000, time
        // 7190000 plus 30000 is capped at 7200000.
        val duration = player.length.takeIf { it > 0L }
        val target = max(0L, player.time + deltaMs)
        player.setTime(if (duration != null) target.coerceAtMost(duration) else target)
        updateProgressBar()
        showControls()
    }

    private fun seekToProgress(progress: Int) {
        val player = mediaPlayer ?: return
        // With no known length a bar position cannot be mapped to a time, so the seek is skipped.
        // Example: length 7200000 and progress 250 give 7200000 × 250 / 1000 = 1800000 ms.
        val duration = player.length.takeIf { it > 0L } ?: return
        player.setTime(duration * progress / 1000L)
        updateProgressBar()
    }

    private fun updateProgressBar() {
        if (userSeeking) return
        val player = mediaPlayer ?: return
        // Negative player times are shown as zero, and the position is capped at the length so the
        // bar never goes past 1000. Example: 1800000 of 7200000 gives 1800000000 / 7200000 = 250.
        val currentPosition = max(0L, player.time)
        val duration = player.length.takeIf { it > 0L }
        txtPosition.text = formatTime(currentPosition)
        txtDuration.text = if (duration != null) formatTime(duration) else "--:--"
        seekProgress.progress =
            if (duration != null) {
                ((currentPosition.coerceAtMost(duration) * 1000L) / duration).toInt()
            } else {
                0
            }
    }

    private fun updatePlayButtonText() {
        btnPlay.text = if (mediaPlayer?.isPlaying == true) "PAUSAR" else "CONTINUAR"
    }

    private fun isControlFocused(): Boolean {
        val focused = currentFocus
        // Reference equality against the five overlay controls; a focused video layout or any
        // other view counts as not a control.
        return focused === btnRewind ||
            focused === btnPlay ||
            focused === btnBack ||
            focused === btnForward ||
            focused === seekProgress
    }

    /**
     * Hours are shown only when present: 3725000 ms is 3725 s and prints 1:02:05, while 65000 ms
     * prints 01:05. Locale.US keeps the digits ASCII in every locale.
     */
    private fun formatTime(millis: Long): String {
        val totalSeconds = millis / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    override fun onStop() {
        // The position is saved before pausing, while the player is still running and reports its
        // current time.
        saveContinuePosition()
        super.onStop()
        setPlaybackKeepScreenOn(false)
        mediaPlayer?.pause()
    }

    override fun onDestroy() {
        setPlaybackKeepScreenOn(false)
        clearPlaybackFailureTimer()
        handler.removeCallbacks(hideControlsRunnable)
        handler.removeCallbacks(progressRunnable)
        // Saved before stop and release, because after release mediaPlayer is null and the time
        // and length would read as zero.
        saveContinuePosition()
        // The player is stopped, detached from the layout and released before the LibVLC instance
        // it was built on is released.
        mediaPlayer?.stop()
        mediaPlayer?.detachViews()
        mediaPlayer?.release()
        mediaPlayer = null
        libVlc?.release()
        libVlc = null
        super.onDestroy()
    }

    private fun schedulePlaybackFailureTimer() {
        clearPlaybackFailureTimer()
        val runnable = Runnable {
            // Fires 15 s after the player is created; the Playing handler cancels it, but if
            // playback is still not running then, the failure is reported.
            if (mediaPlayer?.isPlaying != true) {
                finalizePlaybackFailure()
            }
        }
        playbackFailureRunnable = runnable
        handler.postDelayed(runnable, 15_000L)
    }

    private fun clearPlaybackFailureTimer() {
        playbackFailureRunnable?.let(handler::removeCallbacks)
        playbackFailureRunnable = null
    }

    private fun finalizePlaybackFailure() {
        val palette = GarbevanTheme.current(this)
        txtVlcMaintenance.text = PlaybackFailureTracker.maintenanceMessage(playbackFailureModule)
        txtVlcMaintenance.background = roundedDrawable(
            Color.parseColor("#DD050806"),
            palette.color(palette.focus),
            2
        )
        txtVlcMaintenance.visibility = View.VISIBLE
        // The focused view is captured before the offer dialog can take focus, so it can be
        // restored when the dialog closes.
        val focusedView = currentFocus
        val decision = PlaybackFailureTracker.recordFailure(
            this,
            playbackFailureModule,
            playbackFailureContentId
        )
        // Whether to offer switching is left to the tracker's decision from this failure record;
        // without it, only the maintenance notice is shown.
        if (decision.shouldOfferSwitch) {
            SystemHealthAlertManager.showPlaybackFailureOffer(this, playbackFailureModule) {
                // The callback can run after the user has left, so focus is restored only while
                // the activity is alive and the view is still focusable and visible.
                if (!isFinishing && !isDestroyed) {
                    focusedView?.takeIf { it.isFocusable && it.visibility == View.VISIBLE }?.requestFocus()
                }
            }
        }
    }

    /**
     * Keep-screen-on is set only while libVLC reports Playing and cleared on pause, stop, error,
     * end, onStop and onDestroy.
     */
    private fun setPlaybackKeepScreenOn(active: Boolean) {
        if (active) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun closePlayer() {
        saveContinuePosition()
        finish()
    }

    private fun saveContinuePosition(playbackEnded: Boolean = false) {
        val key = continueKey ?: return
        // With no player both values read as zero, which the removal policy sees as an unplayed
        // item.
        val position = mediaPlayer?.time ?: 0L
        val duration = mediaPlayer?.length ?: 0L
        val prefs = getSharedPreferences(continuePrefsName, MODE_PRIVATE)

        // The policy depends on the preferences name, so each content type can use its own removal
        // rule. When it chooses removal, the key is deleted even if a position was stored before.
        if (MovieContinuePolicy.shouldRemove(continuePrefsName, position, duration, playbackEnded)) {
            prefs.edit().remove(key).apply()
            return
        }
        // A zero position is not written, so an entry saved earlier is not replaced by a
        // start-of-media value.
        if (position <= 0L) return

        // Stored as the save time in epoch milliseconds and the playback position, joined by a
        // bar, for example "<now>|1800000".
        prefs.edit().putString(key, "${System.currentTimeMillis()}|$position").apply()
    }

    private fun hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only for
        // a moment before they hide again.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
    }

    companion object {
        private const val REWIND_MS = 10_000L
        private const val FORWARD_MS = 30_000L
    }
}
