/*
 * Stand-in for the IPTV server (an Xtream-style player_api.php), own code on the JDK's built-in
 * HTTP server, on 127.0.0.1 port 80 (stubs/hosts maps dns1/dns2/dns3.example there).
 * Accounts (username, password, status, exp_date) come from stubs/data/iptv/accounts.json and the
 * catalog (categories, live/vod/series lists, vod and series details, a short EPG) from
 * stubs/data/iptv/catalog.json; a tester edits those files. It answers the login (no action; a
 * wrong user or password gets user_info.auth 0, as the real API does), every action the app sends,
 * and the stream paths /live|movie|series/<user>/<pass>/<id>.<ext> with a small file
 * (stubs/data/iptv/streams/<id>.ts when there is one).
 * IptvStub.start() is idempotent; main() runs it by hand (see README, "Stand-ins").
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors

object IptvStub {
    const val PORT = 80
    private var server: HttpServer? = null
    private val dataDir = File(System.getProperty("stubs.dir", "stubs"), "data/iptv")

    /** Starts the server once per JVM; a port already bound by an earlier start counts as running. */
    @Synchronized
    fun start() {
        if (server != null) return
        server = try {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
                createContext("/") { exchange -> exchange.use { handle(it) } }
                executor = Executors.newCachedThreadPool { Thread(it, "iptv-stub").apply { isDaemon = true } }
                start()
            }
        } catch (_: BindException) {
            null
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("IPTV stand-in on http://127.0.0.1:$PORT/ (data: ${dataDir.absolutePath})")
        Thread.currentThread().join()
    }

    private fun read(name: String): JsonElement = JsonParser.parseString(File(dataDir, name).readText())

    private fun handle(exchange: HttpExchange) {
        // The raw target: a path starting "//" (base URL with a trailing slash) would parse as an authority.
        val path = exchange.requestURI.toString().substringBefore('?').replace(Regex("/+"), "/")
        val query = parseQuery(exchange.requestURI.rawQuery)
        val stream = Regex(".*/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)$").matchEntire(path)
        when {
            path.endsWith("/player_api.php") -> send(exchange, 200, "application/json", playerApi(query).toString().toByteArray())
            stream != null -> {
                val (kind, user, pass, id, ext) = stream.destructured
                val file = streamFile(kind, user, pass, id.toInt(), ext)
                if (file == null) send(exchange, 404, "text/plain", "not found".toByteArray())
                else send(exchange, 200, if (ext == "m3u8") "application/vnd.apple.mpegurl" else "video/mp2t", file)
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val parts = it.split('=', limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }

    /** The account when user and password match, else null. */
    private fun account(user: String?, pass: String?): JsonObject? =
        read("accounts.json").asJsonArray.map { it.asJsonObject }
            .firstOrNull { it.str("username") == user && it.str("password") == pass }

    private fun userInfo(account: JsonObject?): JsonObject {
        if (account == null) return JsonObject().apply { addProperty("auth", 0) }
        val expires = account.str("exp_date").toLongOrNull()
        val expired = expires != null && expires * 1000 < System.currentTimeMillis()
        return JsonObject().apply {
            addProperty("username", account.str("username"))
            addProperty("password", account.str("password"))
            addProperty("auth", 1)
            addProperty("status", if (expired) "Expired" else account.str("status"))
            addProperty("exp_date", account.str("exp_date"))
            addProperty("max_connections", account.str("max_connections"))
        }
    }

    private fun isActive(info: JsonObject) = info.get("auth").asInt == 1 && info.str("status") == "Active"

    private fun playerApi(query: Map<String, String>): JsonElement {
        val info = userInfo(account(query["username"], query["password"]))
        val action = query["action"]
        if (action == null || !isActive(info)) {
            return JsonObject().apply {
                add("user_info", info)
                add("server_info", JsonObject().apply {
                    addProperty("url", "127.0.0.1")
                    addProperty("port", PORT.toString())
                    addProperty("server_protocol", "http")
                    addProperty("timestamp_now", System.currentTimeMillis() / 1000)
                })
            }
        }
        val catalog = read("catalog.json").asJsonObject
        return when (action) {
            "get_live_categories", "get_vod_categories", "get_series_categories" ->
                catalog.getAsJsonArray(action.removePrefix("get_"))
            "get_live_streams" -> byCategory(catalog.getAsJsonArray("live_streams"), query["category_id"])
            "get_vod_streams" -> byCategory(catalog.getAsJsonArray("vod_streams"), query["category_id"])
            "get_series" -> byCategory(catalog.getAsJsonArray("series"), query["category_id"])
            "get_vod_info" -> vodInfo(catalog, query["vod_id"])
            "get_series_info" -> seriesInfo(catalog, query["series_id"])
            "get_short_epg" -> shortEpg(catalog, query["stream_id"], query["limit"]?.toIntOrNull() ?: 4)
            else -> JsonArray()
        }
    }

    /** No category, "0" or "" means every row. */
    private fun byCategory(rows: JsonArray, categoryId: String?): JsonArray {
        if (categoryId.isNullOrEmpty() || categoryId == "0") return rows
        return JsonArray().apply { rows.filter { it.asJsonObject.str("category_id") == categoryId }.forEach(::add) }
    }

    private fun row(rows: JsonArray, key: String, id: String?): JsonObject? =
        rows.map { it.asJsonObject }.firstOrNull { it.str(key) == id }

    private fun vodInfo(catalog: JsonObject, vodId: String?): JsonObject {
        val movie = row(catalog.getAsJsonArray("vod_streams"), "stream_id", vodId) ?: return JsonObject()
        val info = catalog.getAsJsonObject("vod_info").get(vodId)?.asJsonObject?.deepCopy() ?: JsonObject()
        info.addProperty("name", movie.str("name"))
        info.addProperty("movie_image", movie.str("stream_icon"))
        info.addProperty("rating", movie.str("rating"))
        info.addProperty("tmdb_id", movie.str("tmdb"))
        return JsonObject().apply {
            add("info", info)
            add("movie_data", movie)
        }
    }

    private fun seriesInfo(catalog: JsonObject, seriesId: String?): JsonObject {
        val series = row(catalog.getAsJsonArray("series"), "series_id", seriesId) ?: return JsonObject()
        val groups = catalog.getAsJsonObject("series_episodes").get(seriesId)?.asJsonObject ?: JsonObject()
        val seasons = JsonArray()
        val episodes = JsonObject()
        // A season named by a word ("Especiais") has no number: it keeps its name as the key.
        groups.entrySet().forEach { (season, list) ->
            val number = season.toIntOrNull()
            seasons.add(JsonObject().apply {
                number?.let { addProperty("id", it) }
                addProperty("name", "Temporada $season")
                number?.let { addProperty("season_number", it) }
                addProperty("episode_count", list.asJsonArray.size())
                addProperty("cover", series.str("cover"))
            })
            episodes.add(season, JsonArray().apply {
                list.asJsonArray.forEach { add(it.asJsonObject.deepCopy().apply { addProperty("season", number?.toString() ?: season) }) }
            })
        }
        val info = series.deepCopy().apply { listOf("num", "series_id", "category_id").forEach { remove(it) } }
        return JsonObject().apply {
            add("seasons", seasons)
            add("info", info)
            add("episodes", episodes)
        }
    }

    /**
     * The channel's programmes run back to back from midnight UTC, over and over; the listing
     * holds the one on air now and those that follow, titles and descriptions in Base64 as the
     * real API sends them.
     */
    private fun shortEpg(catalog: JsonObject, streamId: String?, limit: Int): JsonObject {
        val programmes = catalog.getAsJsonObject("epg").get(streamId)?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        val listings = JsonArray()
        val cycle = programmes.sumOf { it.get("minutes").asLong } * 60
        if (cycle > 0) {
            val now = System.currentTimeMillis() / 1000
            var start = now - now % 86_400
            start += (now - start) / cycle * cycle
            var index = 0
            while (listings.size() < limit) {
                val programme = programmes[index % programmes.size]
                val stop = start + programme.get("minutes").asLong * 60
                if (stop > now) listings.add(listing(streamId.orEmpty(), index, programme, start, stop))
                start = stop
                index++
            }
        }
        return JsonObject().apply { add("epg_listings", listings) }
    }

    private fun listing(streamId: String, index: Int, programme: JsonObject, start: Long, stop: Long): JsonObject {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun b64(key: String) = Base64.getEncoder().encodeToString(programme.str(key).toByteArray())
        return JsonObject().apply {
            addProperty("id", "$streamId$index$start")
            addProperty("title", b64("title"))
            addProperty("description", b64("description"))
            addProperty("start", format.format(Date(start * 1000)))
            addProperty("end", format.format(Date(stop * 1000)))
            addProperty("start_timestamp", start.toString())
            addProperty("stop_timestamp", stop.toString())
            addProperty("stream_id", streamId)
        }
    }

    /**
     * The stream's bytes when the account may watch and the id exists: an HLS playlist for .m3u8,
     * else a few MPEG-TS null packets.
     */
    private fun streamFile(kind: String, user: String, pass: String, id: Int, ext: String): ByteArray? {
        if (!isActive(userInfo(account(user, pass)))) return null
        val catalog = read("catalog.json").asJsonObject
        val ids = when (kind) {
            "live" -> catalog.getAsJsonArray("live_streams").map { it.asJsonObject.str("stream_id") }
            "movie" -> catalog.getAsJsonArray("vod_streams").map { it.asJsonObject.str("stream_id") }
            else -> catalog.getAsJsonObject("series_episodes").entrySet().flatMap { (_, groups) ->
                groups.asJsonObject.entrySet().flatMap { (_, list) -> list.asJsonArray.map { it.asJsonObject.str("id") } }
            }
        }
        if (id.toString() !in ids) return null
        if (ext == "m3u8") return "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\n$id.ts\n#EXT-X-ENDLIST\n".toByteArray()
        // A stream a tester put in streams/<id>.ts (its tracks and length), else null packets.
        File(dataDir, "streams/$id.ts").takeIf { it.isFile }?.let { return it.readBytes() }
        // PID 0x1FFF packets: sync byte, PID, payload-only flag, stuffing.
        return ByteArray(188 * 8) { index -> when (index % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> 0xFF }.toByte() }
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeUnless { it is JsonNull }?.asString.orEmpty()
}
