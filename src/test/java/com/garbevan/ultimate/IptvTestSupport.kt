package com.garbevan.ultimate

import android.content.Context
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.IptvStub

/**
 * Shared test set-up: the IPTV stand-in (stubs/server/IptvStub) running, and the saved state the
 * app itself writes after a passed sign-in (AuthActivity.saveValidLogin, ServerRegistry.markServerAllowed),
 * with the server's DNS list as PanelConfigManager saves it from the panel (panel_servers_json).
 * save() starts from a fresh process: the in-memory catalog of earlier tests is dropped.
 */
object SavedLogin {
    const val SERVER = "TESTE"
    const val USER = "user"
    const val PASS = "pass"

    /** A DNS nothing listens on (no fixed IP: the placeholder host on a closed port). */
    const val DEAD_DNS = "http://dns1.example:81/"

    fun save(
        context: Context,
        url: String = "http://dns1.example/",
        dnsList: List<String> = listOf(url, "http://dns2.example/"),
        user: String = USER,
        pass: String = PASS,
        server: String = SERVER
    ) {
        IptvStub.start()
        LivePreloadStore.cache.clear()
        MoviePreloadStore.cache.clear()
        SeriesPreloadStore.cache.clear()
        ContentDiskCache.invalidatePendingLoads()
        context.getSharedPreferences("garbevan_login", Context.MODE_PRIVATE).edit()
            .putString("server", server)
            .putString("auto_server", server)
            .putString("server_display_name", server)
            .putString("${server}_display_name", server)
            .putString("${server}_user", user)
            .putString("${server}_pass", pass)
            .putString("${server}_url", url)
            .putString("account_expire", "01/01/2100")
            .putBoolean("auto_login", true)
            .putStringSet("allowed_servers", setOf(server))
            .commit()
        context.getSharedPreferences("garbevan_panel", Context.MODE_PRIVATE).edit()
            .putString("panel_servers_json", JSONArray().put(JSONObject().put("name", server).put("dns", JSONArray(dnsList))).toString())
            .putString("device_visible_servers_json", JSONArray().put(server).toString())
            .commit()
    }
}

/** Runs the main looper until the condition holds (or fails after the timeout). */
fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs} ms" }
        Thread.sleep(10)
    }
}
