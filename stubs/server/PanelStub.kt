/*
 * Stand-in for the vendor panel (licence, seller, device, command, renewal and feed server), and
 * the plain web hosts the app fetches from (TMDB, downloads, and QR images, made from the data
 * parameter). One HTTPS server on
 * 127.0.0.1:443 answers for every host in stubs/hosts, with a certificate made at start and
 * trusted by this JVM. The licence parts always refuse: app_config (seller validation and
 * refresh), device_config and emergency_config answer ok=false with a message and grant nothing.
 * renewal_checkout keeps every payment pending. device_sync_command answers from
 * device_sync_command.json (shipped: no command, not blocked), read on each request. The feeds and
 * files answer from stubs/data/panel/ (under -Dstubs.dir, read on each request), which a tester edits.
 * Start: PanelStub.start() (idempotent per JVM) or main (README).
 */
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

object PanelStub {
    private const val STARTED = "stubs.panel.started"
    private val root get() = File(System.getProperty("stubs.dir", "stubs"))
    private val data get() = File(root, "data/panel")
    private val sessions = ConcurrentHashMap<String, String>()
    private val attempts = LinkedHashMap<String, JSONObject>()

    /** Starts the server once per JVM (tests share it across Robolectric sandboxes). */
    @Synchronized
    fun start() {
        if (System.getProperty(STARTED) != null) return
        val hosts = File(root, "hosts").readLines()
            .filter { it.startsWith("127.0.0.1") }
            .flatMap { it.trim().split(Regex("\\s+")).drop(1) }
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Panel stand-in CA").build()
        val cert = HeldCertificate.Builder().signedBy(ca).commonName(hosts.first())
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
        server.httpsConfigurator = HttpsConfigurator(
            HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().sslContext()
        )
        server.executor = Executors.newCachedThreadPool { Thread(it, "panel-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { exchange.close() } }
        server.start()
        trust(ca)
        // One handshake before returning: the server answers, and the JDK's TLS classes are set up
        // before Robolectric puts its own security provider first.
        (SSLContext.getDefault().socketFactory.createSocket("127.0.0.1", 443) as SSLSocket).use { it.startHandshake() }
        System.setProperty(STARTED, "true")
    }

    /** This JVM's TLS clients (OkHttp's platform trust, HttpsURLConnection) trust only the stand-in's CA. */
    private fun trust(ca: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("panel-stub", ca.certificate) }
        val file = File.createTempFile("panel-stub-ca", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val context = HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build().sslContext()
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val panelHost = host.endsWith(".example") && !host.startsWith("downloads.")
        // Every host answers HEAD with 404 and no body, even on a path that a GET would serve. An
        // HTTP server following the standard gives HEAD the same status as GET. Any host not
        // matched earlier, TMDB among them, is answered from the file at
        // data/panel/web/<host><path>. Query parameters, which TMDB's API uses for the key and
        // language, change nothing here.
        when {
            // A HEAD probe (VpnAutoManager's direct-route check) finds no such resource.
            exchange.requestMethod == "HEAD" -> send(exchange, 404, "")
            panelHost && (path == "/panel" || path == "/api.php") -> action(exchange, query["action"].orEmpty(), request)
            panelHost && path == "/bootstrap" -> file(exchange, File(data, "bootstrap.json"))
            panelHost -> file(exchange, File(data, "assets/" + path.removePrefix("/panel-assets").trimStart('/')))
            // Any path on this host gets a QR image, whereas the public service answers only on
            // its set API path. Only the width in size counts, so 150x300 gives a 150 by 150
            // image. The service's other parameters, such as format, color or margin, are ignored,
            // so the reply is always a PNG.
            host == "api.qrserver.com" -> qr(exchange, query["data"].orEmpty(), query["size"].orEmpty().substringBefore('x').toIntOrNull() ?: 360)
            else -> file(exchange, File(data, "web/$host$path"))
        }
    }

    private fun action(exchange: HttpExchange, action: String, request: JSONObject) {
        // A panel that is down: the actions named in -Dstubs.panel.down (comma-separated) answer 503.
        if (action in System.getProperty("stubs.panel.down", "").split(',')) return send(exchange, 503, "")
        // A connection that drops mid-reply: the actions in -Dstubs.panel.cut send half a body and close.
        if (action in System.getProperty("stubs.panel.cut", "").split(',')) {
            return exchange.run { sendResponseHeaders(200, 64); responseBody.write("{\"ok\"".toByteArray()); close() }
        }
        val reply = when (action) {
            "app_config" -> refusal("error", "Codigo do vendedor nao autorizado neste painel")
            "device_config", "emergency_config" -> refusal("message", "Nenhum acesso liberado para este aparelho")
            "device_sync_command" -> readJson("device_sync_command.json").put("commandResultAccepted", request.has("commandResult"))
            "device_first_open", "device_access", "trial_request", "login_link", "credential_sync", "shared_config_sync" -> JSONObject().put("ok", true)
            "renewal_checkout" -> renewal(request)
            "metadata_lookup" -> metadata(request)
            "image_cache" -> return file(exchange, File(data, "image_cache.png"))
            else -> return file(exchange, File(data, "$action.json"))
        }
        send(exchange, 200, reply.toString())
    }

    private fun refusal(key: String, text: String) = JSONObject().put("ok", false).put(key, text)

    private fun metadata(request: JSONObject): JSONObject {
        val known = readJson("metadata_lookup.json")
        val item = known.optJSONObject("tmdb:" + request.optString("tmdbId"))
            ?: known.optJSONObject(request.optString("type") + ":" + request.optString("title").trim().lowercase())
        return item?.let { JSONObject().put("ok", true).put("metadata", it) } ?: refusal("error", "not_found")
    }

    /** Sessions and attempts live in memory; no attempt is ever paid. */
    @Synchronized
    private fun renewal(request: JSONObject): JSONObject {
        val operation = request.optString("operation")
        if (operation == "account_renewal_session") {
            val account = request.optString("server") + "|" + request.optString("user")
            if (request.optString("user").isBlank() || request.optString("password").isBlank()) return refusal("error", "Conta invalida")
            val token = UUID.randomUUID().toString()
            sessions[token] = account
            return JSONObject().put("ok", true).put("sessionToken", token).put("expiresIn", 1800)
        }
        val account = sessions[request.optString("sessionToken")]
            ?: return refusal("error", "Sessao expirada").put("errorCode", "SESSION_REQUIRED")
        val plans = readJson("renewal_plans.json")
        val attempt = attempts[request.optString("attemptId")]?.takeIf { it.optString("account") == account }
        return when (operation) {
            "account_renewal" -> JSONObject(plans.toString()).apply {
                remove("receiver")
                put("ok", true)
                attempts.values.lastOrNull { it.optString("account") == account && it.has("pixPayload") }
                    ?.let { put("latestRequest", it) }
            }
            "account_renewal_pix_start", "account_renewal_start" -> {
                val planArray = plans.optJSONArray("plans") ?: JSONArray()
                val plan = (0 until planArray.length()).map { planArray.getJSONObject(it) }
                    .firstOrNull { it.optString("id") == request.optString("planId") } ?: planArray.optJSONObject(0)
                    ?: return refusal("error", "Plano indisponivel")
                val id = UUID.randomUUID().toString().take(8)
                val receiver = plans.optJSONObject("receiver") ?: JSONObject()
                val created = JSONObject(receiver.toString())
                    .put("account", account).put("requestId", id).put("attemptId", id)
                    .put("planId", plan.optString("id")).put("planName", plan.optString("name"))
                    .put("durationLabel", plan.optString("durationLabel")).put("amount", plan.optString("amount"))
                    .put("statusCode", "pending").put("status", "Aguardando pagamento").put("confirmed", false)
                if (operation == "account_renewal_pix_start") {
                    created.put("pixPayload", "PIX|${receiver.optString("pixKey")}|${plan.optString("amount")}|$id")
                } else {
                    created.put("checkoutUrl", "https://renewal.example/checkout/$id")
                }
                attempts[id] = created
                JSONObject(created.toString()).put("ok", true)
            }
            "account_renewal_status" -> attempt?.let { JSONObject(it.toString()).put("ok", true) }
                ?: refusal("error", "Solicitacao nao encontrada")
            "account_renewal_cancel" -> attempt?.put("statusCode", "canceled")?.put("status", "Cancelado")
                ?.let { JSONObject(it.toString()).put("ok", true) } ?: refusal("error", "Solicitacao nao encontrada")
            else -> refusal("error", "Operacao desconhecida")
        }
    }

    /** The QR image service: a PNG of the QR code of the data parameter, made with ZXing. */
    private fun qr(exchange: HttpExchange, text: String, size: Int) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        send(exchange, 200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }

    private fun readJson(name: String) = runCatching { JSONObject(File(data, name).readText()) }.getOrDefault(JSONObject())

    private fun file(exchange: HttpExchange, file: File) {
        if (!file.isFile || !file.canonicalPath.startsWith(data.canonicalPath)) return send(exchange, 404, "")
        val type = when (file.extension) { "json" -> "application/json"; "png" -> "image/png"; "apk" -> "application/vnd.android.package-archive"; else -> "text/plain" }
        send(exchange, 200, file.readBytes(), type)
    }

    private fun send(exchange: HttpExchange, code: Int, text: String) = send(exchange, code, text.toByteArray(), "application/json; charset=utf-8")

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Panel stand-in on https://127.0.0.1:443 (hosts in stubs/hosts); data in $data. Ctrl+C stops it.")
        println("Its CA is in ${System.getProperty("javax.net.ssl.trustStore")} (PKCS12, password changeit).")
        Thread.currentThread().join()
    }
}
