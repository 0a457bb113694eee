/*
 * Builds the IPTV server catalog from JSON saved in the "garbevan_panel" preferences and decides
 * which of its servers this device may see, by joining a local allowed set, a device-visible JSON
 * list and names from other stores. Every lookup runs names through normalizeServerName, so
 * accents, case and listed alias spellings compare equal. A server may carry several DNS URLs; the
 * chosen one is saved as "<NAME>_url" in the login preferences, read by getServerUrls and
 * getActiveDnsIndex, and rotated by switchToNextDns. When the panel marks its device list
 * authoritative, the local allowed set and credential-store names stop counting. Nothing is
 * cached, so each call rereads and reparses preferences.
 */
package com.garbevan.ultimate

import android.content.Context
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

object ServerRegistry {

    /**
     * Login preferences hold the allowed name set, the saved "server" and each server's chosen
     * URL.
     */
    private const val PREFS_NAME = "garbevan_login"
    private const val KEY_ALLOWED_SERVERS = "allowed_servers"
    /**
     * This flag lives in the panel preferences, not in PREFS_NAME; replaceDeviceVisibleServers
     * writes it and getEffectiveAllowedServerNames reads it.
     */
    private const val KEY_REMOTE_AUTHORITATIVE = "remote_accesses_authoritative"

    fun getAllowedServers(context: Context): List<IptvServer> {
        // The result follows catalog order, and an allowed name with no catalog entry yields no
        // server.
        val allowed = getEffectiveAllowedServerNames(context)

        return getAvailableServers(context)
            .filter { it.name in allowed }
    }

    /**
     * Servidores do catálogo que ainda não estão liberados para este dispositivo.
     */
    fun getAddableServers(context: Context): List<IptvServer> {
        // This is the exact complement of getAllowedServers within the catalog.
        val allowed = getEffectiveAllowedServerNames(context)

        return getAvailableServers(context)
            .filter { it.name !in allowed }
    }

    /**
     * Servidores do catálogo que ainda não estão liberados para este dispositivo.
     */
    fun getLoginCandidateServers(context: Context): List<IptvServer> {
        val allowed = getEffectiveAllowedServerNames(context)

        return getAvailableServers(context)
            .filter { it.name !in allowed }
    }

    /**
     * Todos os servidores do catálogo do painel, sem filtro por dispositivo.
     */
    fun getActiveServers(context: Context): List<IptvServer> {
        return getAvailableServers(context)
    }

    /**
     * Returns the failover partner of a "principal" server, matched by alternateServerId or by
     * normalized alternateServerName; for example, PRO with alternateServerName "super" finds the
     * catalog entry "SUPER 4K".
     */
    fun getAlternateServer(context: Context, currentServerName: String): IptvServer? {
        val available = getAvailableServers(context)
        // A name missing from the catalog gives null before any role check.
        val primary = available.firstOrNull { it.name == normalizeServerName(currentServerName) } ?: return null
        
        // Só servidores principais têm alternativo; o próprio servidor nunca é o alternativo
        if (primary.failoverRole == "principal") {
            return available.firstOrNull { 
                ((primary.alternateServerId.isNotBlank() && it.id == primary.alternateServerId) ||
                (primary.alternateServerName.isNotBlank() && it.name == normalizeServerName(primary.alternateServerName))) &&
                it.id != primary.id
            }
        }
        
        return null
    }

    /**
     * Uses the same effective set as getAllowedServers, so the two always agree.
     */
    fun isVisibleForThisDevice(context: Context, server: IptvServer): Boolean {
        return server.name in getEffectiveAllowedServerNames(context)
    }

    fun shouldShowOnServerScreen(context: Context, server: IptvServer): Boolean {
        return server.name in getEffectiveAllowedServerNames(context)
    }

    /**
     * Servidores disponíveis, exceto o servidor atualmente salvo no login.
     */
    fun getEmergencyServers(context: Context): List<IptvServer> {
        // The saved login name is normalized so it compares like catalog names.
        val activeServerName = normalizeServerName(
            context.getSharedPreferences(PREFS_NAME, 0).getString("server", "").orEmpty()
        )

        return getAvailableServers(context)
            .filter { it.name != activeServerName }
    }

    /**
     * Takes the head of getServerUrls, so a saved URL wins over catalog order; empty when the
     * server has no URLs.
     */
    fun getServerUrl(context: Context, serverName: String): String {
        return getServerUrls(context, serverName).firstOrNull().orEmpty()
    }

    /**
     * The saved URL comes first, then catalog URLs, with duplicates removed; saved dns2 with
     * catalog [dns1, dns2] gives [dns2, dns1].
     */
    fun getServerUrls(context: Context, serverName: String): List<String> {
        val target = normalizeServerName(serverName)
        val activeSavedDns = context.getSharedPreferences(PREFS_NAME, 0)
            .getString("${target}_url", "")
            .orEmpty()
        // A saved URL is kept even when the catalog no longer lists it.
        val available = getAvailableServers(context).firstOrNull { it.name == target }?.urls.orEmpty()

        return listOf(activeSavedDns)
            .filter { it.isNotBlank() }
            .map { PanelConfigManager.normalizeUrl(it) }
            .plus(available)
            .map { PanelConfigManager.normalizeUrl(it) }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Index of the saved URL in the server's catalog list; saved c with [a, b, c] gives 2.
     */
    fun getActiveDnsIndex(context: Context, serverName: String): Int {
        val target = normalizeServerName(serverName)
        val urls = getAvailableServers(context).firstOrNull { it.name == target }?.urls.orEmpty()
            .map { PanelConfigManager.normalizeUrl(it) }
            .filter { it.isNotBlank() }
            .distinct()
        if (urls.isEmpty()) return 0
        val current = context.getSharedPreferences(PREFS_NAME, 0)
            .getString("${target}_url", "")
            .orEmpty()
            .let { PanelConfigManager.normalizeUrl(it) }
        // A missing, stale or unmatched saved URL falls back to index 0.
        return urls.indexOfFirst { it == current }.takeIf { it >= 0 } ?: 0
    }

    fun getDnsCount(context: Context, serverName: String): Int {
        val target = normalizeServerName(serverName)
        // Unknown servers count 0; the list is already deduplicated by allDns.
        return getAvailableServers(context).firstOrNull { it.name == target }?.urls.orEmpty().size
    }

    fun switchToNextDns(context: Context, serverName: String): Boolean {
        val target = normalizeServerName(serverName)
        val urls = getAvailableServers(context).firstOrNull { it.name == target }?.urls.orEmpty()
            .map { PanelConfigManager.normalizeUrl(it) }
            .filter { it.isNotBlank() }
            .distinct()
        // With fewer than two distinct URLs there is nothing to rotate to, and nothing is written.
        if (urls.size < 2) return false
        // Wraps around: with three URLs and index 2, (2 + 1) % 3 gives 0; a saved URL not in the
        // list counts as index 0, so the next is 1.
        val next = (getActiveDnsIndex(context, target) + 1) % urls.size
        // apply writes in the background, but SharedPreferences updates its in-memory copy at
        // once, so the next getServerUrl sees the new URL.
        context.getSharedPreferences(PREFS_NAME, 0).edit().putString("${target}_url", urls[next]).apply()
        return true
    }


    /**
     * Synchronized on the ServerRegistry object, so merges and replaces never interleave their
     * read-modify-write steps.
     */
    @Synchronized
    fun markServerAllowed(context: Context, serverName: String) {
        mergeDeviceVisibleServers(context, listOf(serverName))
    }


    @Synchronized
    fun mergeDeviceVisibleServers(context: Context, serverNames: Collection<String>) {
        // Names are normalized and blanks dropped; an empty result leaves both stores untouched.
        val cleaned = serverNames
            .map { normalizeServerName(it) }
            .filter { it.isNotBlank() }
            .toSet()
        if (cleaned.isEmpty()) return

        // Local allowed names only grow here; nothing is ever removed.
        val allowed = getAllowedServerNames(context).toMutableSet().apply { addAll(cleaned) }
        context.getSharedPreferences(PREFS_NAME, 0)
            .edit()
            .putStringSet(KEY_ALLOWED_SERVERS, allowed)
            .apply()

        val panelPrefs = context.getSharedPreferences("garbevan_panel", 0)
        // Adding to the device-visible list too keeps merged names visible even after the panel
        // list turns authoritative; sorting gives stable JSON.
        val remote = getDeviceVisibleServerNames(context).toMutableSet().apply { addAll(cleaned) }
        panelPrefs.edit().putString("device_visible_servers_json", JSONArray(remote.sorted()).toString()).apply()
    }

    @Synchronized
    fun replaceDeviceVisibleServers(context: Context, serverNames: Collection<String>, authoritative: Boolean) {
        val cleaned = serverNames
            .map { normalizeServerName(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()

        context.getSharedPreferences("garbevan_panel", 0)
            .edit()
            .putString("device_visible_servers_json", JSONArray(cleaned).toString())
            .putBoolean(KEY_REMOTE_AUTHORITATIVE, authoritative)
            .apply()
    }

    /**
     * Trims, splits accents with NFD, strips combining marks and uppercases with Kotlin's
     * locale-independent uppercase, then maps aliases: " tv pay " becomes "TV PAY", then "TV
     * PLAY". Inner spaces are not collapsed, so only the listed spellings merge.
     */
    fun normalizeServerName(serverName: String): String {
        val raw = serverName.trim()
        val normalized = Normalizer.normalize(raw, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase()

        return when (normalized) {
            "P2 CINE", "P2CINE" -> "P2CINE"
            "TV PAY", "TVPAY", "TV PLAY", "TVPLAY" -> "TV PLAY"
            "PRO" -> "PRO"
            "SUPER", "SUPER 4K" -> "SUPER 4K"
            else -> normalized
        }
    }

    /**
     * Stored names are normalized again on read, so entries saved under an alias still match.
     */
    private fun getAllowedServerNames(context: Context): Set<String> {
        return context
            .getSharedPreferences(PREFS_NAME, 0)
            .getStringSet(KEY_ALLOWED_SERVERS, emptySet())
            .orEmpty()
            .map { normalizeServerName(it) }
            .toSet()
    }

    /**
     * Authoritative mode trusts the device list plus PanelDeviceReporter.pendingServerNames;
     * otherwise the local set, the device list and ServerCredentialStore.knownServerNames are all
     * unioned.
     */
    private fun getEffectiveAllowedServerNames(context: Context): Set<String> {
        val panelPrefs = context.getSharedPreferences("garbevan_panel", 0)
        if (panelPrefs.getBoolean(KEY_REMOTE_AUTHORITATIVE, false)) {
            return buildSet {
                addAll(getDeviceVisibleServerNames(context))
                addAll(PanelDeviceReporter.pendingServerNames(context))
            }
        }

        return buildSet {
            addAll(getAllowedServerNames(context))
            addAll(getDeviceVisibleServerNames(context))
            addAll(ServerCredentialStore.knownServerNames(context))
        }
    }

    private fun getDeviceVisibleServerNames(context: Context): Set<String> {
        val raw = context
            .getSharedPreferences("garbevan_panel", 0)
            .getString("device_visible_servers_json", "")
            .orEmpty()

        // A blank or unparsable list gives an empty set instead of throwing.
        if (raw.isBlank()) return emptySet()

        return runCatching {
            val array = JSONArray(raw)
            buildSet {
                for (index in 0 until array.length()) {
                    val value = array.optString(index, "")
                    // Blank entries are skipped, so they never reach the effective set.
                    if (value.isNotBlank()) add(normalizeServerName(value))
                }
            }
        }.getOrDefault(emptySet())
    }

    /**
     * Entries that are not objects or lack a name or URL are skipped; any parse failure gives an
     * empty catalog.
     */
    private fun getAvailableServers(context: Context): List<IptvServer> {
        val raw = context
            .getSharedPreferences("garbevan_panel", 0)
            .getString("panel_servers_json", "")
            .orEmpty()

        if (raw.isBlank()) return emptyList()

        return runCatching {
            val array = JSONArray(raw)

            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue

                    val name = normalizeServerName(item.optString("name", ""))
                    // url holds the first DNS for single-URL callers, and urls keeps the full
                    // ordered list.
                    val firstUrl = allDns(item).firstOrNull().orEmpty()

                    // A server with no usable URL is dropped entirely, so lookups by its name find
                    // nothing.
                    if (name.isNotBlank() && firstUrl.isNotBlank()) {
                        add(
                            IptvServer(
                                id = item.optString("id", "").trim(),
                                name = name,
                                url = firstUrl,
                                urls = allDns(item),
                                visibleInLogin = PanelConfigManager.panelBool(
                                    item,
                                    "visibleInLogin",
                                    PanelConfigManager.panelBool(item, "visibleLogin", true)
                                ),
                                failoverRole = item.optString("failoverRole", "").ifBlank {
                                    // A blank role becomes "principal" when alternate fields
                                    // exist, else "none"; explicit roles are trimmed and
                                    // lowercased, so "Principal" still passes the
                                    // getAlternateServer check.
                                    if (item.optString("alternateServerId", "").isNotBlank() ||
                                        item.optString("alternateServerName", "").isNotBlank()
                                    ) "principal" else "none"
                                }.trim().lowercase(),
                                alternateServerId = item.optString("alternateServerId", "").trim(),
                                alternateServerName = item.optString("alternateServerName", "").trim()
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Aceita qualquer um destes formatos:
     *
     * 1) Múltiplos DNS:
     * {"name":"PRO","dns":["http://dns1.example","http://dns2.example","http://dns3.example"]}
     *
     * 2) DNS fixos:
     * {"name":"PRO","dns1":"http://dns1.example","dns2":"http://dns2.example","dns3":"http://dns3.example"}
     *
     * 3) URL única:
     * {"name":"PRO","url":"http://dns1.example"}
     */
    private fun allDns(item: JSONObject): List<String> {
        val values = mutableListOf<String>()

        // The formats may be mixed in one object; the "dns" array entries come first, then dns1,
        // dns2, dns3 and url.
        val dnsArray = item.optJSONArray("dns")

        if (dnsArray != null) {
            for (index in 0 until dnsArray.length()) {
                // Blank array entries are skipped before normalization.
                dnsArray.optString(index, "")
                    .trim()
                    .takeIf { it.isNotBlank() }
                    ?.let { values.add(PanelConfigManager.normalizeUrl(it)) }
            }
        }

        listOf("dns1", "dns2", "dns3", "url").forEach { key ->
            val value = item.optString(key, "").trim()

            if (value.isNotBlank()) {
                values.add(PanelConfigManager.normalizeUrl(value))
            }
        }

        // Drops anything normalizeUrl left blank and keeps only the first copy of each URL.
        return values
            .filter { it.isNotBlank() }
            .distinct()
    }

    fun getServerUrl(serverName: String): String {
        return ""
    }
}
