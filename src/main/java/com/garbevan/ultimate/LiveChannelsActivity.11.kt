package com.garbevan.ultimate

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.Category
import com.garbevan.ultimate.network.LiveChannel

class LiveChannelsActivity : GarbevanActivity() {

    /**
     * A single Runnable instance is kept so removeCallbacks can find and cancel an earlier post of
     * it.
     */
    private val autoPlayPreferredRunnable = Runnable { autoPlayPreferredChannel() }

    lateinit var txtTitle: TextView

    private lateinit var listCategories: ListView

    private lateinit var listChannels: ListView

    private lateinit var playerPanel: LinearLayout
    private lateinit var playerFrame: FrameLayout
    private lateinit var btnBackFullscreen: ImageButton

    private var categories: List<Category> = emptyList()
    var allChannels: List<LiveChannel> = emptyList()
    var currentChannels: List<LiveChannel> = emptyList()
    var currentCategoryId: String = "all"
    var currentSearch: String = ""
    var favoritesOnlyMode = false

    private var selectedCategory = 0
    private var selectedChannel = 0

    private var categoryAdapter: CategoryAdapter? = null

    private var isFullscreen = false
    private var currentPlayingChannelKey: String? = null
    private var hasAutoPlayedInitialChannel = false
    private var firstNormalOpenForSession: Boolean? = null
    private fun autoPlayPreferredChannel() {
        // Runs at most once per activity; the flag is set before any work, so a later post returns
        // here even if this run stops early on a missing channel.
        if (hasAutoPlayedInitialChannel || allChannels.isEmpty() || currentSearch.isNotBlank() || favoritesOnlyMode) return
        hasAutoPlayedInitialChannel = true

        // The result is cached, so consumeFirstNormalChannelOpen is called at most once per
        // activity instance. When true, the saved channel is ignored and playback starts at index
        // 0 of the first category.
        val consumeOpenReset = firstNormalOpenForSession ?: consumeFirstNormalChannelOpen().also { firstNormalOpenForSession = it }
        // -1 means no saved channel; the search then falls back to index 0.
        val targetStreamId = if (consumeOpenReset) -1 else getLivePrefs().getInt("last_stream_id", -1)
        val targetIndex = allChannels.indexOfFirst { it.stream_id == targetStreamId }
            .takeIf { it >= 0 }
            ?: 0

        val channel = allChannels.getOrNull(targetIndex) ?: return

        val categoryIndex = if (consumeOpenReset) {
            0
        } else {
            categories.indexOfFirst { it.category_id == channel.category_id }
                .takeIf { it >= 0 }
                ?: 0
        }
        selectedCategory = categoryIndex

        currentCategoryId = categories.getOrNull(categoryIndex)?.category_id ?: "all"
        txtTitle.text = CategoryDisplayText.repair(categories.getOrNull(categoryIndex)?.category_name ?: "TODOS")

        // An empty category falls back to all channels, so something still plays.
        val visibleChannels = channelsForCategory(currentCategoryId).ifEmpty { allChannels }
        val visibleTarget = visibleChannels
            .indexOfFirst { channelKey(it) == channelKey(channel) }
            .takeIf { it >= 0 }
            ?: 0

        selectedChannel = visibleTarget
        showChannels(visibleChannels)

        categoryAdapter?.setSelectedPosition(categoryIndex, listCategories)
        listCategories.setSelection(categoryIndex)

        // Posted so the selection is applied after the list has taken the data set by
        // showChannels.
        postToChannelBrowser {
            setChannelBrowserSelection(visibleTarget)
        }

        // saveAsLast is false so an automatic start does not overwrite the user's saved last
        // channel.
        playChannelAt(visibleTarget, fullscreenIfSame = false, saveAsLast = false)
    }

    fun scheduleAutoPlayPreferredChannel() {
        // Removing before posting debounces the call: several calls within 280 ms give one
        // auto-play run, timed from the last call.
        playerFrame.removeCallbacks(autoPlayPreferredRunnable)
        playerFrame.postDelayed(autoPlayPreferredRunnable, 280L)
    }

    private fun saveLastChannel(channel: LiveChannel) {
        // Channels without a stream_id are never saved; a null name is stored as "".
        channel.stream_id?.let { streamId ->
            getLivePrefs().edit()
                .putInt("last_stream_id", streamId)
                .putString("last_channel_name", channel.name ?: "")
                .apply()
        }
    }

    private fun toggleFullscreen() {
        val categoryPanel = findViewById<LinearLayout>(R.id.categoryPanel)
        val channelPanel = findViewById<LinearLayout>(R.id.channelPanel)
        val epgPanel = findViewById<LinearLayout>(R.id.epgPanel)

        if (!isFullscreen) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility =
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

            categoryPanel.visibility = android.view.View.GONE
            channelPanel.visibility = android.view.View.GONE
            epgPanel.visibility = android.view.View.GONE

            playerPanel.layoutParams.width =
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            playerPanel.layoutParams.height =
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            playerPanel.setPadding(0, 0, 0, 0)

            playerFrame.layoutParams.width =
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            playerFrame.layoutParams.height =
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            playerFrame.setPadding(0, 0, 0, 0)
            playerFrame.setBackgroundColor(android.graphics.Color.BLACK)
            playerFrame.requestLayout()

            btnBackFullscreen.visibility = android.view.View.GONE
            isFullscreen = true
            showActiveChannelLabel()
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE

            categoryPanel.visibility = android.view.View.VISIBLE
            channelPanel.visibility = android.view.View.VISIBLE
            epgPanel.visibility = android.view.View.VISIBLE

            playerPanel.layoutParams.width = 0
            playerPanel.layoutParams.height =
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            playerPanel.setPadding(
                dpToPx(10),
                dpToPx(10),
                dpToPx(10),
                dpToPx(10)
            )

            playerFrame.layoutParams.width =
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            playerFrame.layoutParams.height = dpToPx(220)
            // Runs after the 220 dp default height so a compact layout can override it before
            // requestLayout.
            applyCompactMobileLiveLayoutIfNeeded()
            playerFrame.requestLayout()

            btnBackFullscreen.visibility = android.view.View.GONE
            isFullscreen = false
            updateMiniPlayerFocus(playerFrame.hasFocus())
            showActiveChannelLabel()
            restoreCurrentPlayingChannelFocus()
        }
    }

    private fun updateMiniPlayerFocus(hasFocus: Boolean) {
        // In fullscreen the frame has no border, padding or focus scale.
        if (isFullscreen) {
            playerFrame.setPadding(0, 0, 0, 0)
            playerFrame.setBackgroundColor(Color.BLACK)
            playerFrame.scaleX = 1f
            playerFrame.scaleY = 1f
            return
        }

        val theme = GarbevanTheme.current(this)
        val strokeWidth = if (hasFocus) dpToPx(4) else dpToPx(1)

        playerFrame.background = GradientDrawable().apply {
            setColor(Color.BLACK)
            cornerRadius = dpToPx(5).toFloat()
            setStroke(
                strokeWidth,
                theme.color(if (hasFocus) theme.focus else theme.cardStroke)
            )
        }
        // Padding equals the stroke width so the video does not draw over the border.
        playerFrame.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth)
        playerFrame.animate()
            .scaleX(if (hasFocus) 1.015f else 1f)
            .scaleY(if (hasFocus) 1.015f else 1f)
            .setDuration(90)
            .start()
    }

    private fun openCurrentChannelFullscreen() {
        // If nothing is playing yet, the selected channel is started first. Fullscreen opens only
        // if a playing key is set after that.
        if (currentPlayingChannelKey == null && selectedChannel in currentChannels.indices) {
            playChannelAt(selectedChannel, fullscreenIfSame = false, saveAsLast = true)
        }

        if (currentPlayingChannelKey != null && !isFullscreen) {
            toggleFullscreen()
        }
    }

    /**
     * Returns -1 for an empty list. Otherwise it prefers the playing channel, then selectedChannel
     * if in range, else 0.
     */
    private fun preferredChannelIndex(channels: List<LiveChannel>): Int {
        if (channels.isEmpty()) return -1

        val playingKey = currentPlayingChannelKey
        if (playingKey != null) {
            val playingIndex = channels.indexOfFirst { channelKey(it) == playingKey }
            if (playingIndex >= 0) return playingIndex
        }

        return selectedChannel.takeIf { it in channels.indices } ?: 0
    }

    private fun restoreCurrentPlayingChannelFocus() {
        val playingKey = currentPlayingChannelKey ?: return
        var categoryIndex = selectedCategory
        var channels = channelsForCategory(currentCategoryId)

        // The playing channel is not in the shown category: switch to the category that holds it.
        if (channels.none { channelKey(it) == playingKey }) {
            val playingChannel = allChannels.firstOrNull { channelKey(it) == playingKey }
            val playingCategoryIndex = categories.indexOfFirst { it.category_id == playingChannel?.category_id }

            // If no category holds the playing channel, the current category is kept, and the
            // index check below returns without changes.
            if (playingCategoryIndex >= 0) {
                selectedCategory = playingCategoryIndex
                currentCategoryId = categories[playingCategoryIndex].category_id ?: "all"
                channels = channelsForCategory(currentCategoryId)
                categoryIndex = playingCategoryIndex
            }
        }

        val index = channels.indexOfFirst { channelKey(it) == playingKey }
        if (index < 0) return

        selectedCategory = categoryIndex
        selectedChannel = index
        categoryAdapter?.setSelectedPosition(categoryIndex, listCategories)
        txtTitle.text = CategoryDisplayText.repair(categories.getOrNull(categoryIndex)?.category_name ?: "TODOS")
        showChannels(channels)
        restoreChannelFocus()
    }

    fun restoreChannelFocus() {
        if (selectedChannel in currentChannels.indices) {
            // The position is copied at post time, so the posted action uses it even if
            // selectedChannel changes before it runs.
            val safePosition = selectedChannel
            postToChannelBrowser {
                requestChannelBrowserFocus()
                setChannelBrowserSelection(safePosition)
            }
        }
    }

    private fun channelBrowserHasFocus(): Boolean =
        ::listChannels.isInitialized && listChannels.hasFocus()

    private fun postToChannelBrowser(action: () -> Unit) {
        listChannels.post { action() }
    }

    private fun requestChannelBrowserFocus() {
        listChannels.requestFocus()
    }

}
