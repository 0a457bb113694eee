/*
 * Runs an app-managed WireGuard tunnel. It registers the device with a bootstrap endpoint, builds
 * a tunnel config from the reply, checks it against the pinned peer key and endpoint, and brings
 * up one shared tunnel through a single lazily created GoBackend. Its state lives in one
 * SharedPreferences file: the policy mode, the disconnect delay, the stored private key, and the
 * connected flag with its timestamp. In "automatic" mode, each connect schedules a main-thread
 * check that probes the panel over a direct non-VPN network and drops the tunnel only on a 404
 * reply. Any other outcome retries five minutes later.
 */
package com.garbevan.ultimate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object VpnAutoManager {
  private const val TAG = "GarbevanVpn"
  private const val PREFS = "garbevan_vpn"
  private const val DEFAULT_DISCONNECT_MINUTES = 10
  private const val BOOTSTRAP_URL = "https://vpn.vendor.example/bootstrap"
  /**
   * The pinned peer key and endpoint are written into every generated config, and each parsed
   * bootstrap config is checked against them.
   */
  private const val EXPECTED_SERVER_PUBLIC_KEY = "h+xMsihMh8xZPoMqmrP1aZRPxx79/DR2mfPEhQkA7zY="
  private const val EXPECTED_ENDPOINT = "vpn.vendor.example:443"
  private val jsonType = "application/json; charset=utf-8".toMediaType()
  /**
   * Performs the bootstrap POST, and serves as the base for the direct-network probe client, which
   * inherits these timeouts.
   */
  private val bootstrapClient = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(40, TimeUnit.SECONDS)
    .writeTimeout(20, TimeUnit.SECONDS)
    .build()
  private val fallbackBootstrapClient = OkHttpClient.Builder()
    .proxy(Proxy.NO_PROXY)
    .retryOnConnectionFailure(true)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(45, TimeUnit.SECONDS)
    .writeTimeout(20, TimeUnit.SECONDS)
    .build()
  /**
   * Only one tunnel object exists, so connect, disconnect and the Always-on callback all act on
   * the same tunnel.
   */
  private val tunnel = GarbevanTunnel()
  private var sharedBackend: GoBackend? = null

  /**
   * Outcome passed to the connect callback. PermissionRequired carries the system VPN consent
   * intent, which the caller must launch before connecting again.
   */
  sealed class StartResult {
    object Disabled : StartResult()
    object Connected : StartResult()
    data class PermissionRequired(val intent: Intent) : StartResult()
    data class Failed(val message: String) : StartResult()
  }

  // First non-VPN network with internet access over Wi-Fi, cellular or Ethernet.
  fun directNetwork(context: Context): Network? {
    // Returns null if the connectivity service is unavailable; otherwise the first match in
    // allNetworks order wins.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    return cm.allNetworks.firstOrNull { network ->
      val caps = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
      !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
          || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }
  }

  fun disconnectForAppUpdate(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The flag is read before disconnect, because disconnect always resets it to false. The return
    // value therefore reports whether the tunnel was marked up beforehand.
    val wasConnected = prefs.getBoolean("connected", false)
    disconnect(context.applicationContext)
    return wasConnected
  }

  fun mode(context: Context): String {
    return normalizeMode(
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("mode", "automatic")
        .orEmpty()
    )
  }

  fun savePolicy(context: Context, rawMode: String, disconnectMinutes: Int = DEFAULT_DISCONNECT_MINUTES) {
    val mode = normalizeMode(rawMode)
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString("mode", mode)
      .putInt("disconnect_minutes", disconnectMinutes.coerceIn(5, 120))
      .apply()
    // Switching to disabled also tears down any running tunnel immediately.
    if (mode == "disabled") disconnect(context)
  }

  fun needsVpnAfterPanelFailure(context: Context): Boolean {
    // True for both "automatic" and "always" modes.
    return mode(context) != "disabled"
  }

  fun connect(
    activity: Activity,
    sellerCode: String,
    permissionAlreadyGranted: Boolean = false,
    onResult: (StartResult) -> Unit
  ) {
    if (mode(activity) == "disabled") {
      onResult(StartResult.Disabled)
      return
    }

    // Passing permissionAlreadyGranted skips VpnService.prepare. A non-null intent means the user
    // has not yet consented.
    val permissionIntent = if (permissionAlreadyGranted) null else VpnService.prepare(activity)
    if (permissionIntent != null) {
      onResult(StartResult.PermissionRequired(permissionIntent))
      return
    }

    val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val keyPair = loadOrCreateKeyPair(prefs)
    val device = DeviceIdentity.getOrCreate(activity)
    // Only digits are sent, so "12-34 a" becomes "1234".
    val cleanSeller = sellerCode.filter { it.isDigit() }
    val payload = JSONObject()
      .put("sellerCode", cleanSeller)
      .put("deviceId", device.deviceId)
      .put("macAddress", device.macAddress)
      .put("publicKey", keyPair.publicKey.toBase64())
      .put("appVersion", appVersionName(activity))

    val request = Request.Builder()
      .url(BOOTSTRAP_URL)
      .post(payload.toString().toRequestBody(jsonType))
      .build()

    // OkHttp runs these callbacks on a background thread, so every onResult call is posted to the
    // main looper.
    bootstrapClient.newCall(request).enqueue(object : okhttp3.Callback {
      override fun onFailure(call: Call, e: java.io.IOException) {
        Handler(Looper.getMainLooper()).post {
          Log.w(TAG, "Bootstrap da VPN falhou", e)
          onResult(StartResult.Failed("Não consegui preparar a VPN do app. Tente novamente em alguns minutos."))
        }
      }

      override fun onResponse(call: Call, response: Response) {
        response.use {
          val body = it.body?.string().orEmpty()
          val json = runCatching { JSONObject(body) }.getOrNull()
          val vpn = json?.optJSONObject("vpn")
          val config = vpn?.let { item -> buildConfigText(keyPair, item) }
          // Fails if the HTTP status is not 2xx, if success is not true, or if no config could be
          // built (no "vpn" object or a blank address). A non-blank server "error" text replaces
          // the generic message.
          if (!it.isSuccessful || json?.optBoolean("success") != true || config == null) {
            val message = json?.optString("error")?.takeIf { text -> text.isNotBlank() }
              ?: "Não consegui preparar a VPN do app. Tente novamente em alguns minutos."
            Handler(Looper.getMainLooper()).post {
              Log.w(TAG, "Bootstrap da VPN inválido: HTTP ${it.code} $body")
              onResult(StartResult.Failed(message))
            }
            return
          }

          // The config text is parsed here only to validate it. A parse exception or a peer key or
          // endpoint mismatch both end in the same Failed result, and no tunnel is started.
          runCatching {
            val tunnelConfig = Config.parse(ByteArrayInputStream(config.toByteArray()))
            val tunnelPeerKey = tunnelConfig.peers
              .firstOrNull()
              ?.publicKey
              ?.toBase64()
              .orEmpty()
            val tunnelEndpoint = tunnelConfig.peers
              .firstOrNull()
              ?.endpoint
              ?.orElse(null)
              ?.toString()
              .orEmpty()
            if (
              tunnelPeerKey != EXPECTED_SERVER_PUBLIC_KEY
              || tunnelEndpoint != EXPECTED_ENDPOINT
            ) {
              throw IllegalArgumentException("Configuração de VPN fora da política do app")
            }
          }.onFailure { error ->
            Handler(Looper.getMainLooper()).post {
              Log.e(TAG, "Configuração de VPN recusada pela política local do app.", error)
              onResult(
                StartResult.Failed(
                  "Não consegui preparar a proteção desta rede. Mudei o chip para liberação direta do painel; tente enviar a requisição novamente."
                )
              )
            }
            return
          }

          Handler(Looper.getMainLooper()).post {
            try {
              val appContext = activity.applicationContext
              // The Always-on callback is registered before the tunnel comes up. It reconnects
              // only when the tunnel is DOWN, the mode is not disabled, and a direct network
              // exists; each reconnect also stamps a fresh connected_at and reschedules the
              // disconnect.
              GoBackend.setAlwaysOnCallback {
                if (
                  tunnel.state == Tunnel.State.DOWN &&
                  mode(appContext) != "disabled" &&
                  directNetwork(appContext) != null
                ) {
                  try {
                    backend(appContext).setState(tunnel, Tunnel.State.UP, Config.parse(ByteArrayInputStream(config.toByteArray())))
                    prefs.edit()
                      .putBoolean("connected", true)
                      .putLong("connected_at", System.currentTimeMillis())
                      .apply()
                    scheduleAutomaticDisconnect(appContext)
                  } catch (e: Throwable) {
                    Log.e(TAG, "Falha ao restabelecer VPN pelo Always-on.", e)
                  }
                }
              }
              // The config is parsed again for each setState call, from the same captured text.
              backend(activity.applicationContext).setState(tunnel, Tunnel.State.UP, Config.parse(ByteArrayInputStream(config.toByteArray())))
              prefs.edit()
                .putBoolean("connected", true)
                .putLong("connected_at", System.currentTimeMillis())
                .remove("bootstrapped_at")
                .apply()
              // The timestamp written just above starts the automatic-disconnect countdown.
              scheduleAutomaticDisconnect(activity.applicationContext)
              onResult(StartResult.Connected)
            } catch (e: Throwable) {
              Log.e(TAG, "Falha ao ligar VPN", e)
              onResult(StartResult.Failed("Não consegui abrir a VPN neste aparelho. Tente novamente."))
            }
          }
        }
      }
    })
  }

  fun disconnect(context: Context) {
    try {
      // Backend errors are only logged, and the connected flag is cleared whether or not the
      // tunnel went down.
      backend(context.applicationContext).setState(tunnel, Tunnel.State.DOWN, null)
    } catch (e: Throwable) {
      Log.w(TAG, "Falha ao desligar VPN", e)
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean("connected", false)
      .apply()
  }

  fun scheduleAutomaticDisconnect(context: Context) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Does nothing unless the mode is "automatic" and the tunnel is marked connected.
    if (mode(context) != "automatic" || !prefs.getBoolean("connected", false)) return
    val connectedAt = prefs.getLong("connected_at", System.currentTimeMillis())
    val disconnectAt = connectedAt + prefs.getInt("disconnect_minutes", DEFAULT_DISCONNECT_MINUTES) * 60_000L
    // The delay is at least 30 s. With a 10-minute limit and a connection made 9 min 48 s ago, 12
    // s remain, so the check runs after 30 s.
    val delay = (disconnectAt - System.currentTimeMillis()).coerceAtLeast(30_000L)
    Handler(Looper.getMainLooper()).postDelayed({
      disconnectIfDirectConnectionStayedHealthy(context.applicationContext)
    }, delay)
  }

  fun disconnectIfDirectConnectionStayedHealthy(context: Context) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // This repeats the mode and connected checks, because the policy or tunnel may have changed
    // while the delayed task was pending.
    if (mode(context) != "automatic" || !prefs.getBoolean("connected", false)) return
    val connectedAt = prefs.getLong("connected_at", 0L)
    val disconnectMinutes = prefs.getInt("disconnect_minutes", DEFAULT_DISCONNECT_MINUTES)
    // A missing connected_at defaults to 0, so the elapsed-time gate passes at once.
    if (System.currentTimeMillis() - connectedAt < disconnectMinutes * 60_000L) return

    // Probe the panel over the direct (non-VPN) network before dropping the tunnel.
    val probe = Request.Builder()
      .url("https://vpn.vendor.example/panel?action=app_config&probe=1&t=${System.currentTimeMillis()}")
      .head()
      .build()
    // Without a direct network the method returns here, and nothing is rescheduled.
    val network = directNetwork(context) ?: return
    // The client is bound to the direct network's sockets and DNS, with no proxy, so the probe
    // bypasses the tunnel.
    bootstrapClient
      .newBuilder()
      .socketFactory(network.socketFactory)
      .dns(object : Dns {
        override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
      })
      .proxy(Proxy.NO_PROXY)
      .build()
      .newCall(probe)
      .enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          Log.w(TAG, "Desligamento pausado: rota direta indisponível.", e)
          scheduleRetry(context)
        }

        override fun onResponse(call: Call, response: Response) {
          response.use {
            // Only an HTTP 404 counts as confirmation. Any other status, like a transport failure,
            // schedules another try in five minutes.
            if (it.code != 404) {
              Log.w(TAG, "Desligamento pausado: produção direta sem confirmação. HTTP ${it.code}")
              scheduleRetry(context)
              return
            }
            // The flag is cleared before the tunnel is taken down, so a backend error still leaves
            // the tunnel marked disconnected.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .putBoolean("connected", false)
              .apply()
            try {
              backend(context).setState(tunnel, Tunnel.State.DOWN, null)
              Log.i(TAG, "VPN desligada após confirmação da rota direta do painel.")
            } catch (e: Throwable) {
              Log.w(TAG, "Falha ao desligar VPN após cooldown", e)
            }
          }
        }
      })
  }

  /**
   * The synchronized lazy init ensures all callers share one GoBackend, which is built from the
   * application context.
   */
  @Synchronized
  private fun backend(context: Context): GoBackend {
    return sharedBackend ?: GoBackend(context.applicationContext).also { sharedBackend = it }
  }

  private fun scheduleRetry(context: Context) {
    Handler(Looper.getMainLooper()).postDelayed({
      disconnectIfDirectConnectionStayedHealthy(context.applicationContext)
    }, 5 * 60_000L)
  }

  private fun normalizeMode(value: String): String {
    return when {
      // The "always" branch is checked first. "Sempre ligado" or "ALWAYS" yields "always",
      // "Desativado" yields "disabled", and anything else, including an empty value, yields
      // "automatic".
      value.contains("sempre", ignoreCase = true) || value.equals("always", ignoreCase = true) -> "always"
      value.contains("desativ", ignoreCase = true) || value.equals("disabled", ignoreCase = true) -> "disabled"
      else -> "automatic"
    }
  }

  private fun appVersionName(context: Context): String {
    return runCatching {
      context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")
  }

  private fun loadOrCreateKeyPair(prefs: SharedPreferences): KeyPair {
    val saved = prefs.getString("private_key", "").orEmpty()
    // A blank or unparsable stored key is treated as absent. The public key is derived from the
    // stored private key, so the identity sent to the bootstrap stays stable across runs.
    val restored = if (saved.isBlank()) null else runCatching { KeyPair(Key.fromBase64(saved)) }.getOrNull()
    if (restored != null) return restored
    return KeyPair().also {
      prefs.edit().putString("private_key", it.privateKey.toBase64()).apply()
    }
  }

  private fun buildConfigText(keyPair: KeyPair, vpn: JSONObject): String? {
    // A blank address yields null, which connect reports as a Failed result.
    val address = vpn.optString("address", "").trim()
    if (address.isBlank()) return null
    val defaultDns = "1.1.1.1"
    val rawDns = vpn.optString("dns", defaultDns).trim()
    // A missing or blank "dns" value falls back to the default.
    val dns = if (rawDns.isBlank()) defaultDns else rawDns
    return """
      [Interface]
      PrivateKey = ${keyPair.privateKey.toBase64()}
      Address = $address
      DNS = $dns

      [Peer]
      PublicKey = $EXPECTED_SERVER_PUBLIC_KEY
      AllowedIPs = 0.0.0.0/0
      Endpoint = $EXPECTED_ENDPOINT
      PersistentKeepalive = 25
    """.trimIndent()
  }
}
