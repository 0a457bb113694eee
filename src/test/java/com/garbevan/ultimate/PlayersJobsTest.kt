/*
 * End-to-end tests of the movie and episode players and the player settings. PlayerActivity either
 * hands a movie to VlcPlayerActivity with its extras or plays it on ExoPlayer, and falls back to
 * VLC for some streams. Both players save a resume position under the continue key. Tests drive
 * the main looper through runUntil and play, which advance the shadow clock in small steps with
 * short real sleeps so the players' own threads keep up. Before each test, a login is saved with
 * SavedLogin.save.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.MediaPlayer

/** Runs the main looper, the clock moving stepMs a round, until the condition holds. */
private fun runUntil(stepMs: Long = 20, condition: () -> Boolean) {
    // The 20-second limit uses the real clock, not the shadow clock, so a stuck condition fails
    // with "condition not met" instead of hanging.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met" }
        shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
        // The short real sleep gives background playback threads time to act between looper steps.
        Thread.sleep(5)
    }
}

/** Lets the clock run for ms, in steps the players' threads keep up with. */
private fun play(ms: Long) = repeat((ms / 100).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
    Thread.sleep(2)
}

@RunWith(RobolectricTestRunner::class)
class PlayersJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The extras MoviesActivity's Watch sends for a movie of the IPTV stand-in. */
    private fun watch(id: Int) = Intent(context, PlayerActivity::class.java)
        .putExtra("stream_url", "http://dns1.example/movie/user/pass/$id.mp4")
        .putExtra("continue_key", "movie_$id")
        .putExtra("garbevan_failure_module", "movies")
        .putExtra("garbevan_failure_content_id", "movie_$id")
        .putExtra("resume_position", 30_000L)
        .putExtra("hide_back", true)

    /**
     * Reads the private mediaPlayer field by reflection, so renaming that field breaks these
     * tests.
     */
    private fun mediaPlayer(activity: VlcPlayerActivity) = VlcPlayerActivity::class.java.getDeclaredField("mediaPlayer")
        .apply { isAccessible = true }.get(activity) as MediaPlayer

    /**
     * Returns the raw entry; callers take the position after the '|' separator.
     */
    private fun continueEntry(prefs: String, key: String) =
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, null)

    @Before
    fun login() = SavedLogin.save(context)

    @Test
    fun movieHandsOffToVlcOrPlaysOnExoPlayerAndSavesItsPlace() {
        // Without force_vlc the movie goes to VLC at once, with every extra passed on.
        val handedOff = Robolectric.buildActivity(PlayerActivity::class.java, watch(201)).setup().get()
        // nextStartedActivity pops the intent, so a second call would see only a later start.
        val vlc = shadowOf(handedOff).nextStartedActivity
        assertEquals(VlcPlayerActivity::class.java.name, vlc.component?.className)
        assertEquals("http://dns1.example/movie/user/pass/201.mp4", vlc.getStringExtra("stream_url"))
        assertEquals("movie_201", vlc.getStringExtra("continue_key"))
        assertEquals(30_000L, vlc.getLongExtra("resume_position", 0L))
        assertTrue(handedOff.isFinishing)

        // Setting force_vlc to false keeps the movie on ExoPlayer.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, watch(201).putExtra("force_vlc", false)).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        runUntil { player.playbackState == Player.STATE_READY }
        // The served movie lasts 600,000 ms, ten minutes.
        assertEquals(600_000L, player.duration)
        play(60_000)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A 30,000 ms resume plus 60,000 ms played gives about 90,000; the range allows for step
        // timing.
        val position = continueEntry("garbevan_continue_movies", "movie_201")!!.substringAfter('|').toLong()
        assertTrue("$position", position in 85_000L..95_000L)
    }

    @Test
    fun playerInternoPlaysTheFilmOnExoPlayerAndAudioVlcKeepsThePosition() {
        // Config -> Player de video -> "Player interno", then Filmes -> Assistir.
        Robolectric.buildActivity(PlayerSettingsActivity::class.java).setup().get()
            .findViewById<RadioButton>(R.id.radioInterno).performClick()
        // With "Player interno" saved, even the plain Watch intent stays on ExoPlayer and starts
        // nothing.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, watch(201)).setup().get()
        assertNull(shadowOf(activity).nextStartedActivity)
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        runUntil { player.playbackState == Player.STATE_READY }
        play(10_000)
        activity.findViewById<Button>(R.id.btnPlayerVlc).performClick()
        val vlc = shadowOf(activity).nextStartedActivity
        assertEquals(VlcPlayerActivity::class.java.name, vlc.component?.className)
        // The VLC intent carries the current place: 30 s resume plus about 10 s played, so about
        // 40 s.
        val position = vlc.getLongExtra("resume_position", 0L)
        assertTrue("$position", position in 35_000L..45_000L)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun vlcPicksTheTrackOfTheLanguageSavedJustBeforeTheFilm() {
        // Config -> Idioma -> "Ingles", then Filmes -> Assistir hands the film to VLC.
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<Button>(R.id.btnIdioma).performClick()
        // Checks the radio with id 2 in the dialog's first RadioGroup, saving the language before
        // the film is opened.
        latestDialogView().tree().filterIsInstance<RadioGroup>().first().check(2)
        val handedOff = Robolectric.buildActivity(PlayerActivity::class.java, watch(201)).setup().get()
        // The handoff intent is used as is to build the VLC screen, as the system would.
        val activity = Robolectric.buildActivity(VlcPlayerActivity::class.java, shadowOf(handedOff).nextStartedActivity).setup().get()
        val player = mediaPlayer(activity)
        runUntil { player.isPlaying }
        play(2_000)
        // Looks up the selected track by id and compares its name.
        assertEquals("Track 1 - [English]", player.audioTracks!!.first { it.id == player.audioTrack }.name)
    }

    @Test
    fun exoPlayerFallsBackToVlcOnRiskyAudioOnlyWhileTheUserStays() {
        // For movie 202 the fallback starts asynchronously, so the test waits for any started
        // activity before checking that it is VLC.
        val ac3 = Robolectric.buildActivity(PlayerActivity::class.java, watch(202).putExtra("force_vlc", false)).setup().get()
        runUntil { shadowOf(ac3).peekNextStartedActivity() != null }
        assertEquals(VlcPlayerActivity::class.java.name, shadowOf(ac3).nextStartedActivity.component?.className)
        assertTrue(ac3.isFinishing)

        // Back before the 1.2 s check: the user has left, VLC doesn't open.
        val left = Robolectric.buildActivity(PlayerActivity::class.java, watch(202).putExtra("force_vlc", false)).setup().get()
        val player = left.findViewById<PlayerView>(R.id.playerView).player!!
        // Waiting for tracks to be listed places the back press inside the window before the check
        // runs.
        runUntil { player.currentTracks.groups.isNotEmpty() }
        left.onBackPressed()
        // Three seconds of clock covers the 1.2 s check, so a late launch would show up here.
        play(3_000)
        assertNull(shadowOf(left).nextStartedActivity)

        // A stream the server doesn't serve is no audio fault: no VLC, the maintenance notice after 15 s.
        val missing = Robolectric.buildActivity(PlayerActivity::class.java, watch(299).putExtra("force_vlc", false)).setup().get()
        val notice = missing.findViewById<TextView>(R.id.txtPlaybackMaintenance)
        // Larger 500 ms steps reach the 15 s notice within the real-time limit.
        runUntil(stepMs = 500) { notice.visibility == View.VISIBLE }
        assertNull(shadowOf(missing).nextStartedActivity)
        // The screen stays open, showing the notice.
        assertFalse(missing.isFinishing)
    }

    @Test
    fun episodePlaysInVlcWithTheSavedLanguageAndControls() {
        // As SeriesDetailActivity opens an episode.
        val intent = Intent(context, VlcPlayerActivity::class.java)
            .putExtra("stream_url", "http://dns1.example/series/user/pass/3011.mp4")
            .putExtra("title", "Serie Exemplo - S01E01")
            .putExtra("continue_key", "episode_3011")
            .putExtra("continue_prefs", "garbevan_continue_series")
            .putExtra("garbevan_failure_module", "series")
            .putExtra("garbevan_failure_content_id", "episode_3011")
            .putExtra("resume_position", 0L)
            .putExtra("hide_back", true)
        val activity = Robolectric.buildActivity(VlcPlayerActivity::class.java, intent).setup().get()
        val player = mediaPlayer(activity)
        runUntil { player.isPlaying }
        // After about 4 s of play, VLC has had time to pick the audio track and hide the controls.
        play(4_000)
        // English is the stream's first track; the saved language (Portuguese) is the second.
        assertEquals(2, player.audioTrack)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vlcControlsOverlay).visibility)

        // Right on the D-pad shows the overlay and moves playback forward: from about 4 s to the
        // 00:34 shown below.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vlcControlsOverlay).visibility)
        assertEquals("00:34", activity.findViewById<TextView>(R.id.txtVlcPosition).text.toString())
        assertEquals("45:00", activity.findViewById<TextView>(R.id.txtVlcDuration).text.toString())
        val playButton = activity.findViewById<Button>(R.id.btnVlcPlay)
        playButton.performClick()
        assertFalse(player.isPlaying)
        // While paused, the button reads "CONTINUAR".
        assertEquals("CONTINUAR", playButton.text.toString())
        // The remote's play/pause key works while the paused overlay is shown
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(player.isPlaying)

        // Back finishes the screen and saves the position, about 34 to 35 s after the jump.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        val position = continueEntry("garbevan_continue_series", "episode_3011")!!.substringAfter('|').toLong()
        assertTrue("$position", position in 34_000L..35_000L)
    }

    @Test
    fun playerAndStreamSettingsAreSavedAndReadBack() {
        val playerSettings = Robolectric.buildActivity(PlayerSettingsActivity::class.java).setup().get()
        // Auto is the preset choice when nothing is saved.
        assertTrue(playerSettings.findViewById<RadioButton>(R.id.radioAuto).isChecked)
        playerSettings.findViewById<RadioButton>(R.id.radioVlc).performClick()
        // The VLC choice is stored as "vlc" under preferred_player as soon as it is clicked.
        assertEquals("vlc", context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE).getString("preferred_player", null))
        val reopened = Robolectric.buildActivity(PlayerSettingsActivity::class.java).setup().get()
        assertTrue(reopened.findViewById<RadioButton>(R.id.radioVlc).isChecked)

        val streamSettings = Robolectric.buildActivity(StreamSettingsActivity::class.java).setup().get()
        streamSettings.findViewById<RadioButton>(R.id.radioHls).performClick()
        streamSettings.findViewById<RadioButton>(R.id.radioPlaybackStable).performClick()
        // The live player reads both; the panel gets the format once it answers.
        assertEquals("m3u8", GarbevanStreamCompat.liveExtension(context))
        assertEquals(LivePlaybackPolicy.Mode.STABLE, LivePlaybackPolicy.selectedMode(context))
        // The stream choices are kept as pending shared config until the panel takes them.
        assertTrue(PanelDeviceReporter.hasPendingSharedConfig(context))
        val reopenedStream = Robolectric.buildActivity(StreamSettingsActivity::class.java).setup().get()
        assertTrue(reopenedStream.findViewById<RadioButton>(R.id.radioHls).isChecked)
        assertTrue(reopenedStream.findViewById<RadioButton>(R.id.radioPlaybackStable).isChecked)
    }
}
