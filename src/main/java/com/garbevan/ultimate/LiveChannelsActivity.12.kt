package com.garbevan.ultimate

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.ListView
import android.widget.TextView
import com.garbevan.ultimate.network.EpgListing
import com.garbevan.ultimate.network.EpgResponse
import com.garbevan.ultimate.network.LiveChannel
import com.garbevan.ultimate.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LiveChannelsActivity : GarbevanActivity() {

    companion object {
        fun resetInitialOpenAfterServerSwitch(serverName: String) {
            val selectedServer = ServerRegistry.normalizeServerName(serverName)
            // A blank name would match every entry starting with "|", so nothing is removed.
            if (selectedServer.isBlank()) return

            // Entries have the form "server|...". Only those of the switched server are cleared,
            // under a lock on the shared set.
            synchronized(openedNormalChannelSessions) {
                openedNormalChannelSessions.removeAll { it.startsWith("$selectedServer|") }
            }
        }
    }

    private var channelAdapter: ChannelAdapter? = null
    private var currentPlayingChannelKey: String? = null
    private var epgPreviewRunnable: Runnable? = null
    private var epgRequestToken = 0
    private var hideActiveChannelRunnable: Runnable? = null
    private var hotMode = false
    private var isFullscreen = false
    private var kidsMode = false
    private lateinit var listChannels: ListView
    private var returnFullscreenRunnable: Runnable? = null
    private lateinit var txtActiveChannel: TextView
    private lateinit var txtNext: TextView
    private lateinit var txtNow: TextView
    private lateinit var txtSynopsis: TextView
    private val activeChannelHandler = Handler(Looper.getMainLooper())
    private val channelIdleHandler = Handler(Looper.getMainLooper())
    private val epgPreviewHandler = Handler(Looper.getMainLooper())
    private var allChannels: List<LiveChannel> = emptyList()
    private var normalVisibleChannels: List<LiveChannel> = emptyList()
    private var currentChannels: List<LiveChannel> = emptyList()
    private var channelNumberMap: Map<String, Int> = emptyMap()
    private var essentialChannelsCache: List<LiveChannel> = emptyList()
    private val epgCache = mutableMapOf<Int, List<EpgListing>>()

    private fun setChannelBrowserSelection(position: Int) {
        // Both the ListView and the adapter get the position, so the scroll position and the
        // highlighted row stay in step.
        listChannels.setSelection(position)
        channelAdapter?.setSelectedPosition(position, listChannels)
    }

    private fun scheduleReturnToCurrentChannelFullscreen() {
        if (isFullscreen) return
        if (!::listChannels.isInitialized) return
        if (!listChannels.hasFocus()) return
        if (currentPlayingChannelKey == null) return

        // Drops the earlier timer, so only one return to fullscreen is ever pending.
        returnFullscreenRunnable?.let { channelIdleHandler.removeCallbacks(it) }

        returnFullscreenRunnable = Runnable {
            // Conditions are checked again because focus, fullscreen or playback may change during
            // the 10 s wait.
            if (!isFullscreen && listChannels.hasFocus() && currentPlayingChannelKey != null) {
                restoreCurrentPlayingChannelFocus()
                toggleFullscreen()
            }
        }

        channelIdleHandler.postDelayed(
            returnFullscreenRunnable!!,
            10000L
        )
    }

    private fun cancelReturnToCurrentChannelFullscreen() {
        returnFullscreenRunnable?.let { channelIdleHandler.removeCallbacks(it) }
        returnFullscreenRunnable = null
    }

    private fun previewChannelGuide(position: Int) {
        if (position !in currentChannels.indices) return

        val channel = currentChannels[position]
        val streamId = channel.stream_id

        epgPreviewRunnable?.let { epgPreviewHandler.removeCallbacks(it) }
        // Bumping the token here also voids any request still in flight, including when the cached
        // branch below answers at once.
        epgRequestToken++

        val cached = streamId?.let { epgCache[it] }
        if (cached != null) {
            applyEpgListings(channel, cached)
            return
        }

        txtNow.text = "EPG carregando..."
        txtNext.text = "Próximo programa"
        txtSynopsis.text = channel.name?.let { "Sinopse: $it. Aguardando grade do servidor." } ?: "Sinopse indisponível"

        epgPreviewRunnable = Runnable {
            loadShortEpg(channel)
        }
        // Waits 220 ms so fast scrolling through the list sends a guide request only for the row
        // the user stops on.
        epgPreviewHandler.postDelayed(epgPreviewRunnable!!, 220L)
    }

    private fun loadShortEpg(channel: LiveChannel) {
        val streamId = channel.stream_id
        if (streamId == null) {
            applyEpgListings(channel, emptyList())
            return
        }

        val cached = epgCache[streamId]
        if (cached != null) {
            applyEpgListings(channel, cached)
            return
        }

        val data = getLoginData() ?: return
        val requestToken = ++epgRequestToken

        val api = RetrofitClient.create(data.baseUrl)
        api.getShortEpg(data.username, data.password, streamId, 2)
            .enqueue(object : Callback<EpgResponse> {
                override fun onResponse(call: Call<EpgResponse>, response: Response<EpgResponse>) {
                    // Each new preview bumps epgRequestToken, so a reply for a channel the user
                    // has already scrolled past is dropped here and cannot overwrite the guide of
                    // the channel now shown.
                    if (requestToken != epgRequestToken) return
                    val listings = response.body()?.epg_listings.orEmpty()
                    // A reply without a body is cached as an empty list, so that channel is not
                    // asked again. A failure is not cached, so it is retried on the next preview.
                    epgCache[streamId] = listings
                    applyEpgListings(channel, listings)
                }

                override fun onFailure(call: Call<EpgResponse>, t: Throwable) {
                    if (requestToken != epgRequestToken) return
                    applyEpgListings(channel, emptyList())
                }
            })
    }

    private fun applyEpgListings(channel: LiveChannel, listings: List<EpgListing>) {
        val current = listings.getOrNull(0)
        val next = listings.getOrNull(1)

        if (current == null) {
            txtNow.text = "EPG aguardando servidor"
            txtNext.text = "Programação indisponível"
            txtSynopsis.text = channel.name?.let { "Sinopse: $it. O servidor não enviou EPG para este canal." } ?: "Sinopse indisponível"
            return
        }

        val nowTitle = decodeMaybeBase64(current.title).ifBlank { channel.name ?: "Programa atual" }
        val nextTitle = decodeMaybeBase64(next?.title).ifBlank { "Próximo programa indisponível" }
        val nowTime = epgTimeRange(current)
        val nextTime = next?.let { epgTimeRange(it) }.orEmpty()
        val rawSynopsis = decodeMaybeBase64(current.description)
        val synopsis = if (rawSynopsis.isBlank()) {
            "Sinopse indisponível"
        } else {
            "Sinopse: $rawSynopsis"
        }

        txtNow.text = listOf("Agora: $nowTitle", nowTime).filter { it.isNotBlank() }.joinToString("  ")
        txtNext.text = listOf("Depois: $nextTitle", nextTime).filter { it.isNotBlank() }.joinToString("  ")
        txtSynopsis.text = synopsis
    }

    private fun epgTimeRange(item: EpgListing): String {
        val start = epgClock(item.start, item.start_timestamp)
        val end = epgClock(item.end, item.stop_timestamp)
        // An end time without a start time shows nothing, not a lone end time.
        return when {
            start.isNotBlank() && end.isNotBlank() -> "$start-$end"
            start.isBlank() -> ""
            else -> start
        }
    }

    private fun epgClock(text: String?, timestamp: String?): String {
        // A text of 16 or more characters gives characters 11 to 15, the HH:mm part of a
        // "yyyy-MM-dd HH:mm:ss" layout. Otherwise the timestamp is read as seconds, hence the
        // multiplication by 1000.
        if (text != null && text.length >= 16) return text.substring(11, 16)
        val time = timestamp?.toLongOrNull() ?: return ""
        return try {
            SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(time * 1000L))
        } catch (_: Throwable) {
            ""
        }
    }

    private fun decodeMaybeBase64(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""

        val cleaned = raw.replace("\n", "").replace("\r", "")
        // A plain 8-letter word such as "Novidade" passes the length, multiple-of-4 and alphabet
        // checks. It still stays as text because it has no '=', '+' or '/' and is not longer than
        // 16 characters.
        val looksBase64 = cleaned.length >= 8 &&
            cleaned.length % 4 == 0 &&
            cleaned.matches(Regex("^[A-Za-z0-9+/]+={0,2}$")) &&
            (cleaned.contains("=") || cleaned.contains("+") || cleaned.contains("/") || cleaned.length > 16)

        if (!looksBase64) return raw

        return try {
            val decoded = String(Base64.decode(cleaned, Base64.DEFAULT), Charsets.UTF_8).trim()
            if (decoded.isBlank()) raw else {
                val readableChars = decoded.count { !it.isISOControl() }
                // At least 85% of the decoded characters must be non-control. For 20 characters
                // that means 17 or more, otherwise the raw text is kept.
                val mostlyReadable = readableChars >= (decoded.length * 0.85).toInt()
                if (mostlyReadable) decoded else raw
            }
        } catch (_: Throwable) {
            raw
        }
    }

    private fun getLoginData(): LoginData? {
        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)

        val server = ServerRegistry.normalizeServerName(
            prefs.getString("server", "SUPER 4K") ?: ""
        )

        // Credentials are stored under keys prefixed with the normalized server name. A blank
        // user, password or URL returns null after the toast.
        val user = prefs.getString("${server}_user", "") ?: ""
        val pass = prefs.getString("${server}_pass", "") ?: ""
        val panelUrl = PanelConfigManager.normalizeUrl(prefs.getString("${server}_url", "") ?: "")

        if (user.isBlank() || pass.isBlank() || panelUrl.isBlank()) {
            showToast("Login invalido")
            return null
        }

        return LoginData(server, panelUrl, user, pass)
    }


    private fun activeChannelLabel(channel: LiveChannel): String {
        val number = channelNumberMap[channelKey(channel)]
        val name = channel.name ?: "Canal"
        return if (number != null) "$number  $name" else name
    }

    private fun showActiveChannelLabel() {
        // Cancels the earlier hide timer, so it cannot hide the label that is shown now.
        hideActiveChannelRunnable?.let { activeChannelHandler.removeCallbacks(it) }

        txtActiveChannel.visibility = TextView.VISIBLE

        // Em tela cheia, o canal atual fica na borda apenas por pouco tempo.
        // Em modo normal/listas, ele permanece visível.
        if (isFullscreen) {
            hideActiveChannelRunnable = Runnable {
                txtActiveChannel.visibility = TextView.GONE
            }

            activeChannelHandler.postDelayed(
                hideActiveChannelRunnable!!,
                3000L
            )
        }
    }

    private fun isAdultText(text: String): Boolean {
        return ContentAudienceFilter.isExplicitAdult(text)
    }

    private fun shouldKeepChannelForMode(channel: LiveChannel, groupTitle: String?): Boolean {
        val name = channel.name.orEmpty()
        return if (hotMode) {
            ContentAudienceFilter.isHotContent(name, groupTitle)
        } else {
            !ContentAudienceFilter.isExplicitAdult("$name $groupTitle")
        }
    }

    private fun channelKey(channel: LiveChannel): String {
        // The stream id is preferred. Channels without an id fall back to the lowercased, trimmed
        // name, so two such channels with the same name share one key.
        channel.stream_id?.let { return "id:" + it }
        val name = channel.name.orEmpty().lowercase(Locale.ROOT).trim()
        return "name:" + name
    }

    private fun updateChannelNumberMap() {
        // Numbers are 1-based positions in allChannels. When keys repeat, toMap keeps the last
        // position.
        channelNumberMap = allChannels.mapIndexed { index, channel ->
            channelKey(channel) to (index + 1)
        }.toMap()
    }
    private fun normalizedChannelName(channel: LiveChannel): String {
        return channel.name
            .orEmpty()
            .lowercase(Locale.ROOT)
            .trim()
    }

    private fun favoriteChannels(): List<LiveChannel> {
        val favoriteKeys = favoriteChannelKeys()
        if (favoriteKeys.isEmpty()) return emptyList()

        return visibleChannelsForCurrentMode().filter {
            favoriteKeys.contains(channelKey(it))
        }
    }

    private fun essentialChannels(): List<LiveChannel> {
        // Only a non-empty result is kept, so an empty result is computed again on every call.
        if (essentialChannelsCache.isNotEmpty()) return essentialChannelsCache

        val result = visibleChannelsForCurrentMode()
            .filter { isEssentialChannel(it.name.orEmpty()) }

        essentialChannelsCache = result
        return result
    }

    private fun visibleChannelsForCurrentMode(): List<LiveChannel> {
        // Kids and hot modes read from the full list. Every other mode reads from
        // normalVisibleChannels.
        return if (kidsMode || hotMode) allChannels else normalVisibleChannels
    }
}
