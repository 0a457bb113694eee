package com.garbevan.ultimate

import android.app.Activity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Cast/DLNA: looks for a media renderer on the local network (SSDP) and hands it the stream URL
 * (UPnP AVTransport). cast returns false when no renderer has answered, so the caller opens its
 * own chooser instead.
 */
class GarbevanCastManager(activity: Activity) {

    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var controlUrl: String? = null
    @Volatile private var socket: DatagramSocket? = null

    init {
        worker.execute { discover() }
    }

    fun cast(url: String, title: String, live: Boolean): Boolean {
        val control = controlUrl ?: return false
        if (url.isBlank() || worker.isShutdown) return false
        worker.execute {
            val itemClass = if (live) "object.item.videoItem.videoBroadcast" else "object.item.videoItem.movie"
            val metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${xml(title)}</dc:title>" +
                "<upnp:class>$itemClass</upnp:class><res protocolInfo=\"http-get:*:video/*:*\">${xml(url)}</res></item></DIDL-Lite>"
            val sent = soap(control, "SetAVTransportURI", "<CurrentURI>${xml(url)}</CurrentURI><CurrentURIMetaData>${xml(metadata)}</CurrentURIMetaData>") &&
                soap(control, "Play", "<Speed>1</Speed>")
            if (!sent) controlUrl = null
        }
        return true
    }

    fun release() {
        socket?.close()
        worker.shutdownNow()
    }

    private fun discover() {
        val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
        runCatching {
            DatagramSocket().use { udp ->
                socket = udp
                udp.soTimeout = 3000
                val bytes = search.toByteArray()
                udp.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("239.255.255.250"), 1900))
                val buffer = ByteArray(2048)
                while (controlUrl == null) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        udp.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        break
                    }
                    val location = Regex("(?im)^location:\\s*(\\S+)").find(String(packet.data, 0, packet.length))
                        ?.groupValues?.get(1) ?: continue
                    controlUrl = runCatching { avTransportControl(location) }.getOrNull()
                }
            }
        }
        socket = null
    }

    // The device description lists its services; the AVTransport service's controlURL takes the
    // commands, relative to the description's address.
    private fun avTransportControl(location: String): String? {
        val description = URL(location).openConnection().apply { connectTimeout = 2000; readTimeout = 2000 }
            .getInputStream().bufferedReader().use { it.readText() }
        val service = Regex("(?s)<service>(.*?)</service>").findAll(description)
            .map { it.groupValues[1] }
            .firstOrNull { it.contains("urn:schemas-upnp-org:service:AVTransport:") } ?: return null
        val path = Regex("<controlURL>\\s*(.*?)\\s*</controlURL>").find(service)?.groupValues?.get(1) ?: return null
        return URL(URL(location), path).toString()
    }

    private fun soap(control: String, action: String, arguments: String): Boolean = runCatching {
        val body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$action xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>$arguments</u:$action>" +
            "</s:Body></s:Envelope>"
        val connection = URL(control).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        connection.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:AVTransport:1#$action\"")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val ok = connection.responseCode in 200..299
        connection.disconnect()
        ok
    }.getOrDefault(false)

    private fun xml(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")
}
