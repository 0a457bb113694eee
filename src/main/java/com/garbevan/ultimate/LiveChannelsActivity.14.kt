package com.garbevan.ultimate

import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.res.Configuration
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.garbevan.ultimate.network.LiveChannel
import java.util.Locale
import java.util.concurrent.ExecutorService

class LiveChannelsActivity : GarbevanActivity() {
    internal lateinit var editChannelSearch: EditText

    private lateinit var btnLivePip: Button
    private var btnRecord: Button? = null
    private lateinit var btnLiveCast: Button
    private lateinit var playerFrame: FrameLayout
    private lateinit var txtActiveChannel: TextView
    private lateinit var txtLiveMaintenance: TextView
    private lateinit var listCategories: ListView
    private lateinit var listChannels: ListView

    private var player: ExoPlayer? = null
    private var castManager: GarbevanCastManager? = null
    private var categoryAdapter: CategoryAdapter? = null
    private var channelAdapter: ChannelAdapter? = null
    private var playerView: PlayerView? = null
    private var isFullscreen = false
    private var hasAutoPlayedInitialChannel = false
    private var wasInPictureInPicture = false
    private var currentStreamUrl: String? = null
    private var currentPlayingChannelKey: String? = null
    private val activeChannelHandler = Handler(Looper.getMainLooper())
    private val channelSearchHandler = Handler(Looper.getMainLooper())
    private val epgPreviewHandler = Handler(Looper.getMainLooper())
    private var channelSearchRunnable: Runnable? = null
    private var epgPreviewRunnable: Runnable? = null
    private var hideActiveChannelRunnable: Runnable? = null
    private var playbackRecoveryToast: Toast? = null
    private val playbackHealthHandler = Handler(Looper.getMainLooper())
    private var playbackHealthRunnable: Runnable? = null
    private var playbackOfferRunnable: Runnable? = null
    private var finalizedPlaybackFailureKey: String? = null
    private var activePlaybackProfileId: String = ""
    private lateinit var autoHideLivePipRunnable: Runnable
    private lateinit var autoPlayPreferredRunnable: Runnable
    private lateinit var liveIndexExecutor: ExecutorService
    private var essentialIndexGeneration = 0
    internal var audienceCategoryLoadGeneration = 0
    private var selectedCategory = 0
    private var selectedChannel = 0
    internal var allChannels: List<LiveChannel> = emptyList()
    internal var currentChannels: List<LiveChannel> = emptyList()
    internal var kidsMode = false
    internal var hotMode = false
    internal var favoritesOnlyMode = false
    internal var currentSearch: String = ""
    internal var directOpenQuery: String = ""
    internal var initialCategoryName: String = ""

    /**
     * Lowercasing first lets uppercase accented letters be replaced too. For example, "AÇÃO"
     * becomes "acao". Other accents are left as they are.
     */
    internal fun normalizeKidsText(value: String): String = value.lowercase(Locale.ROOT)
        .replace("ç", "c").replace("ã", "a").replace("á", "a").replace("à", "a")
        .replace("â", "a").replace("é", "e").replace("ê", "e").replace("í", "i")
        .replace("ó", "o").replace("ô", "o").replace("õ", "o").replace("ú", "u")

    internal data class LoginData(
        val server: String,
        val baseUrl: String,
        val username: String,
        val password: String
    ) {
        // The password is left out, so the same server, URL and user keep one key after a password
        // change.
        val cacheKey: String = "$server|$baseUrl|$username"
    }

    companion object {
        /**
         * Holds LoginData.cacheKey values, one per session that has already had its first normal
         * channel open.
         */
        private val openedNormalChannelSessions = mutableSetOf<String>()

        fun resetInitialOpenAfterServerSwitch(serverName: String) {
            val normalized = ServerRegistry.normalizeServerName(serverName)
            if (normalized.isBlank()) return
            synchronized(openedNormalChannelSessions) {
                // Drops every session whose key starts with the normalized server name plus "|".
                // The next normal open for that server then counts as first again.
                openedNormalChannelSessions.removeAll { it.startsWith("$normalized|") }
            }
        }
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated, so 10 dp at density 2.75 gives 27 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun onPause() {
        super.onPause()
        // While in picture-in-picture the activity is paused but still on screen, so returning
        // here keeps the stream and any recording running.
        if (Build.VERSION.SDK_INT >= 24 && isInPictureInPictureMode) return
        if (LiveStreamRecording.isRecording()) stopLiveRecording(false)
        player?.pause()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterLivePictureInPicture(fromUserAction = false)
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // This latches true and is cleared only when the restore below resumes playback.
        wasInPictureInPicture = wasInPictureInPicture || isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            btnLivePip.visibility = View.GONE
            txtActiveChannel.visibility = View.GONE
            txtLiveMaintenance.visibility = View.GONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnLivePip.visibility = View.GONE
            // A failure already finalized for the playing channel keeps the maintenance label
            // instead of the channel name.
            if (finalizedPlaybackFailureKey == currentPlayingChannelKey) showChannelMaintenance() else showActiveChannelLabel()
            if (wasInPictureInPicture) {
                wasInPictureInPicture = false
                setLivePlaybackKeepScreenOn(true)
                player?.play()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        setLivePlaybackKeepScreenOn(false)
        // A stop after picture-in-picture releases the player before finishing, so decoding ends
        // now rather than at onDestroy.
        if (wasInPictureInPicture) {
            // After picture-in-picture the stopped activity ends the live session.
            stopAndReleaseLivePlayer()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        btnRecord?.let { styleRecordButton(it.hasFocus()) }
        if (currentPlayingChannelKey == null && allChannels.isNotEmpty()) {
            // Nothing is playing: let the preferred channel auto-play again.
            hasAutoPlayedInitialChannel = false
            // Auto-play is rescheduled only when no kids, hot, favorites or search filter is
            // active.
            if (!kidsMode && !hotMode && currentSearch.isBlank() && !favoritesOnlyMode) scheduleAutoPlayPreferredChannel()
        } else {
            player?.play()
        }
    }

    override fun onDestroy() {
        stopLiveRecording(false)
        super.onDestroy()
        channelSearchRunnable?.let { channelSearchHandler.removeCallbacks(it) }
        // Bumping both generations invalidates loads started under the old values.
        essentialIndexGeneration++
        audienceCategoryLoadGeneration++
        liveIndexExecutor.shutdownNow()
        castManager?.release()
        hideActiveChannelRunnable?.let { activeChannelHandler.removeCallbacks(it) }
        epgPreviewRunnable?.let { epgPreviewHandler.removeCallbacks(it) }
        playbackHealthRunnable?.let { playbackHealthHandler.removeCallbacks(it) }
        playbackRecoveryToast?.cancel()
        playbackOfferRunnable?.let { playbackHealthHandler.removeCallbacks(it) }
        // This runnable is posted on playerFrame, not on a Handler, so it is removed there.
        playerFrame.removeCallbacks(autoPlayPreferredRunnable)
        activeChannelHandler.removeCallbacks(autoHideLivePipRunnable)
        stopAndReleaseLivePlayer()
    }

    override fun onBackPressed() {
        if (isFullscreen) {
            toggleFullscreen()
        } else if (currentSearch.isNotBlank() || editChannelSearch.hasFocus()) {
            currentSearch = ""
            editChannelSearch.setText("")
            editChannelSearch.clearFocus()
            focusSelectedCategory()
        } else {
            super.onBackPressed()
        }
    }

    private fun enterLivePictureInPicture(fromUserAction: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Automatic entry, from onUserLeaveHint, happens only in the mobile home layout.
        if (!fromUserAction && !MobileHomeActivity.shouldUseMobileHome(this)) return
        if (isFinishing || isInPictureInPictureMode) return
        // Starts the selected channel first so the picture-in-picture window has something to
        // show.
        if (currentPlayingChannelKey == null && selectedChannel in currentChannels.indices) {
            playChannelAt(selectedChannel, fullscreenIfSame = false, saveAsLast = true)
        }
        // An explicit user request goes on even when nothing is playing.
        if (currentPlayingChannelKey == null && !fromUserAction) return
        try {
            if (!isFullscreen) toggleFullscreen()
            val builder = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
            // From API 31 the system can enter picture-in-picture by itself on a home gesture.
            if (Build.VERSION.SDK_INT >= 31) builder.setAutoEnterEnabled(true)
            // A false result means the system refused. Only user-initiated attempts report it.
            if (!enterPictureInPictureMode(builder.build()) && fromUserAction) {
                Toast.makeText(this, "Picture-in-picture bloqueado nas configuracoes do Android", Toast.LENGTH_LONG).show()
            }
        } catch (error: Throwable) {
            if (fromUserAction) {
                Toast.makeText(this, "Picture-in-picture bloqueado nas configuracoes do Android", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showLivePipTemporary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isInPictureInPictureMode) return
        btnLivePip.visibility = View.VISIBLE
        if (MobileHomeActivity.shouldUseMobileHome(this)) btnLiveCast.visibility = View.VISIBLE
        activeChannelHandler.removeCallbacks(autoHideLivePipRunnable)
        // Each call restarts the 4000 ms hide timer instead of stacking timers.
        activeChannelHandler.postDelayed(autoHideLivePipRunnable, 4000)
    }

    private fun castCurrentLiveMedia() {
        val url = currentStreamUrl
        // The cast manager is tried first. The chooser is only a fallback when it declines or is
        // absent.
        if (url.isNullOrBlank() || castManager?.cast(url, currentLiveCastTitle(), true) == true) return
        val shareIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // setDataAndType sets both values at once, because setData alone would clear the MIME
            // type.
            setDataAndType(Uri.parse(url), "video/*")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(Intent.createChooser(shareIntent, "Transmitir mídia"))
        } catch (error: Throwable) {
            if (error is ActivityNotFoundException) Toast.makeText(this, "Instale um app compatível com Cast/DLNA para transmitir esta mídia", Toast.LENGTH_LONG).show() else Toast.makeText(this, "Cast de mídia indisponível neste aparelho", Toast.LENGTH_LONG).show()
        }
    }

    private fun currentLiveCastTitle(): String = currentChannels.getOrNull(selectedChannel)?.name ?: txtActiveChannel.text?.toString() ?: "Garbevan Ultimate"

    private fun stopAndReleaseLivePlayer() {
        setLivePlaybackKeepScreenOn(false)
        releaseLivePlayerInstance()
    }

    private fun releaseLivePlayerInstance() {
        val oldPlayer = player
        // Clearing the field and detaching the view before stop/release means nothing reaches the
        // released instance.
        player = null
        activePlaybackProfileId = ""
        playerView?.player = null
        oldPlayer?.stop()
        oldPlayer?.release()
    }

    private fun setLivePlaybackKeepScreenOn(active: Boolean) {
        if (active) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun syncActiveChannelMarkers() {
        channelAdapter?.setActiveChannelKey(currentPlayingChannelKey, listChannels)
        categoryAdapter?.setActivePosition(selectedCategory, listCategories)
    }

    private fun consumeFirstNormalChannelOpen(): Boolean {
        // Only plain browsing counts as a first open. Filtered or directed opens return false
        // without recording the session.
        if (kidsMode || hotMode || favoritesOnlyMode || currentSearch.isNotBlank() || directOpenQuery.isNotBlank() || initialCategoryName.isNotBlank()) return false
        val loginData = getLoginData() ?: return false
        // Returns true only the first time this cacheKey is added since the process started or
        // since resetInitialOpenAfterServerSwitch cleared it. The set is shared by all instances,
        // hence the lock.
        return synchronized(openedNormalChannelSessions) { openedNormalChannelSessions.add(loginData.cacheKey) }
    }

    private fun streamUserAgent(): String = GarbevanStreamCompat.userAgent(this)

    /**
     * Only an exact "m3u8" extension maps to HLS. Anything else reports TS.
     */
    private fun streamFormatPreference(): String = if (GarbevanStreamCompat.liveExtension(this) == "m3u8") "M3U8/HLS" else "TS"

}
