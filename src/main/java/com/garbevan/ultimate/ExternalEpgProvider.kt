/*
 * Downloads an XMLTV guide from a URL saved in the panel preferences and parses it into an index
 * of upcoming listings, keyed by normalized channel ids and display names. For a given channel it
 * returns up to two listings. fetch answers from the cached index while it is fresh; otherwise it
 * queues the caller in pending and starts a download, unless one is already running. finish stores
 * the new index and answers every queued caller. The cache fields, the loading flag and the queue
 * are shared across threads and only changed inside synchronized(lock).
 */
package com.garbevan.ultimate

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garbevan.ultimate.network.EpgListing
import com.garbevan.ultimate.network.LiveChannel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object ExternalEpgProvider {
    private const val PREFS_PANEL = "garbevan_panel"
    /**
     * Twenty minutes, which is 1,200,000 ms.
     */
    private const val CACHE_TTL_MS = 20 * 60 * 1000L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var cachedUrl = ""
    private var cachedAt = 0L
    private var cachedIndex: Map<String, List<EpgListing>> = emptyMap()
    private var loading = false
    /**
     * Callers waiting for the download in flight, each pairing the channel to look up with its
     * callback.
     */
    private val pending = ArrayList<Pair<LiveChannel, (List<EpgListing>) -> Unit>>()

    fun fetch(context: Context, channel: LiveChannel, onResult: (List<EpgListing>) -> Unit) {
        val url = context.getSharedPreferences(PREFS_PANEL, Context.MODE_PRIVATE)
            .getString("epg_xmltv_url", "")
            .orEmpty()
            .trim()
        // An empty or non-http(s) URL is answered at once with an empty list, on the calling
        // thread rather than through mainHandler.
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            onResult(emptyList())
            return
        }

        synchronized(lock) {
            // A cache hit needs the same URL, an age under the TTL and a non-empty index. A failed
            // or empty parse stores emptyMap, so the next call downloads again.
            if (url == cachedUrl && System.currentTimeMillis() - cachedAt < CACHE_TTL_MS && cachedIndex.isNotEmpty()) {
                deliver(onResult, lookup(channel, cachedIndex))
                return
            }
            pending.add(channel to onResult)
            // While a download runs, later callers only queue, and finish answers them with that
            // download's result.
            if (loading) return
            loading = true
            cachedUrl = url
        }
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        PanelHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Pending callbacks receive empty results when the download fails.
                finish(emptyMap())
            }

            override fun onResponse(call: Call, response: Response) {
                // response.use closes the response. Any read or parse exception becomes an empty
                // map, so finish still runs and queued callers are never left waiting.
                val parsed = response.use { safeResponse ->
                    runCatching {
                        val xml = safeResponse.body?.string().orEmpty()
                        parseXmltv(xml)
                    }.getOrDefault(emptyMap())
                }
                finish(parsed)
            }
        })
    }

    private fun finish(index: Map<String, List<EpgListing>>) {
        val callbacks: List<Pair<LiveChannel, (List<EpgListing>) -> Unit>>
        synchronized(lock) {
            cachedIndex = index
            cachedAt = System.currentTimeMillis()
            loading = false
            // The queue is copied and cleared under the lock, and the callbacks are delivered
            // outside it.
            callbacks = pending.toList()
            pending.clear()
        }
        callbacks.forEach { (channel, callback) -> deliver(callback, lookup(channel, index)) }
    }

    private fun lookup(channel: LiveChannel, index: Map<String, List<EpgListing>>): List<EpgListing> {
        // Keys are tried in order: epg_channel_id, raw name, then cleaned name. For example,
        // "Globo HD" yields "globohd" and then "globo". Blank and duplicate keys are dropped.
        val keys = listOf(channel.epg_channel_id.orEmpty(), channel.name.orEmpty(), cleanChannelName(channel.name.orEmpty()))
            .map { normalize(it) }
            .filter { it.isNotBlank() }
            .distinct()
        // The first key with a non-empty list wins. Its two earliest-starting listings that have
        // not ended are returned.
        return keys.firstNotNullOfOrNull { key -> index[key]?.takeIf { it.isNotEmpty() } }
            ?.take(2)
            .orEmpty()
    }

    internal fun parseXmltv(xml: String): Map<String, List<EpgListing>> {
        if (xml.isBlank()) return emptyMap()
        // Maps a raw channel id and each normalized alias to every normalized alias of that
        // channel, so a programme naming the id is filed under all of them.
        val idToKeys = LinkedHashMap<String, MutableSet<String>>()
        val programmes = ConcurrentHashMap<String, MutableList<EpgListing>>()
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(xml))
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel" -> readChannel(parser, idToKeys)
                    "programme" -> readProgramme(parser, idToKeys, programmes)
                }
            }
            event = parser.next()
        }
        val currentEpoch = System.currentTimeMillis() / 1000L
        // Drops listings that stopped before now, keeping a missing stop via Long.MAX_VALUE. Then
        // sorts by start with a missing start last, and keeps eight per key.
        return programmes.mapValues { (_, list) ->
            list.filter { (it.stop_timestamp?.toLongOrNull() ?: Long.MAX_VALUE) >= currentEpoch }
                .sortedBy { it.start_timestamp?.toLongOrNull() ?: Long.MAX_VALUE }
                .take(8)
        }
    }

    private fun readChannel(parser: XmlPullParser, idToKeys: MutableMap<String, MutableSet<String>>) {
        val id = parser.getAttributeValue(null, "id").orEmpty()
        val keys = mutableSetOf(id)
        val depth = parser.depth
        // Reads until the end tag at the channel's own depth, so a display-name inside any nested
        // element is still collected.
        while (parser.next() != XmlPullParser.END_DOCUMENT && !(parser.eventType == XmlPullParser.END_TAG && parser.depth <= depth)) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "display-name") {
                keys.add(parser.nextText().orEmpty())
            }
        }
        val normalizedKeys = keys.map { normalize(it) }.filter { it.isNotBlank() }.toMutableSet()
        // For id "globo.br" with display-name "Globo HD", the aliases are {"globobr", "globohd"}.
        // Both the raw id and each alias map to that set.
        normalizedKeys.forEach { key ->
            idToKeys.getOrPut(id) { linkedSetOf() }.add(key)
            idToKeys.getOrPut(key) { linkedSetOf() }.addAll(normalizedKeys)
        }
    }

    private fun readProgramme(
        parser: XmlPullParser,
        idToKeys: Map<String, Set<String>>,
        programmes: ConcurrentHashMap<String, MutableList<EpgListing>>,
    ) {
        val channelId = parser.getAttributeValue(null, "channel").orEmpty()
        val start = parser.getAttributeValue(null, "start").orEmpty()
        val stop = parser.getAttributeValue(null, "stop").orEmpty()
        var title = ""
        var description = ""
        val depth = parser.depth
        while (parser.next() != XmlPullParser.END_DOCUMENT && !(parser.eventType == XmlPullParser.END_TAG && parser.depth <= depth)) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "title" -> title = parser.nextText().orEmpty()
                    "desc" -> description = parser.nextText().orEmpty()
                }
            }
        }
        val startEpoch = parseXmltvTime(start)
        val stopEpoch = parseXmltvTime(stop)
        val listing = EpgListing(
            "$channelId-$start",
            title,
            description,
            formatClockText(startEpoch),
            formatClockText(stopEpoch),
            startEpoch.takeIf { it > 0L }?.toString(),
            stopEpoch.takeIf { it > 0L }?.toString(),
        )
        // Adding the normalized channel id also indexes programmes whose channel had no <channel>
        // element.
        val keys = (idToKeys[channelId].orEmpty() + normalize(channelId)).filter { it.isNotBlank() }
        keys.forEach { key -> programmes.getOrPut(key) { mutableListOf() }.add(listing) }
    }

    private fun cleanChannelName(value: String): String {
        // Removes quality tags as whole words, turns separator runs into spaces and collapses the
        // whitespace.
        return value.replace(Regex("\\b(FHD|HD|SD|4K|H265|HEVC|BR|BRA|FULL HD)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("[|\\[\\]()_-]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun normalize(value: String): String {
        // NFD decomposition plus removal of combining marks strips accents, so "Ação" becomes
        // "acao". Everything outside a-z0-9 is then removed.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "")
    }

    private fun parseXmltvTime(value: String): Long {
        val trimmed = value.trim()
        // Values shorter than 14 characters give 0. That means empty clock text and null
        // timestamps in the listing.
        if (trimmed.length < 14) return 0L
        return runCatching {
            val pattern = "yyyyMMddHHmmss Z"
            // The first 20 characters hold a 14-digit stamp, a space and a ±HHMM offset. A shorter
            // value is read as UTC.
            val offset = if (trimmed.length >= 20) trimmed.substring(0, 20) else trimmed.substring(0, 14) + " +0000"
            val format = SimpleDateFormat(pattern, Locale.US)
            (format.parse(offset)?.time ?: 0L) / 1000L
        }.getOrDefault(0L)
    }

    private fun formatClockText(timestamp: Long): String {
        if (timestamp <= 0L) return ""
        // Formatted in the device's default time zone.
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale("pt", "BR")).format(Date(timestamp * 1000L))
    }

    private fun deliver(onResult: (List<EpgListing>) -> Unit, listings: List<EpgListing>) {
        // Callbacks run on the main looper, even when fetch completes on an OkHttp thread.
        mainHandler.post { onResult(listings) }
    }
}
