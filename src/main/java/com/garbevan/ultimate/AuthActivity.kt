/*
 * Signs the user in against the servers configured in the panel, or requests a trial access for
 * this device, then leaves for the home screen or the server picker. Credentials sit in the
 * "garbevan_login" preferences under keys prefixed by a server name, and selectedServer decides
 * which prefix is read and written. A normal login runs login, then discoverAvailableServers, then
 * handleDiscoveryResult, which opens MainActivity or ServerActivity. The trial path runs
 * requestTrial, then showTrialAccessDialog, then openHome. The per-URL helpers retry Retrofit
 * logins from their own callbacks and call saveValidLogin before saveDeviceLoginLink.
 */
package com.garbevan.ultimate

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garbevan.ultimate.network.LoginResponse
import com.garbevan.ultimate.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AuthActivity : GarbevanActivity() {

    /**
     * Holds the "garbevan_login" store with global keys such as "server", "auto_server" and
     * "auto_login", plus per-server keys "<server>_user", "<server>_pass" and "<server>_url". It
     * is assigned in onCreate before any read.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var authLogo: ImageView
    private lateinit var txtServerName: TextView
    private lateinit var txtDeviceInfo: TextView
    private lateinit var editUser: TextInputEditText
    private lateinit var editPassword: TextInputEditText
    private lateinit var btnLogin: MaterialButton
    private lateinit var btnTrial: MaterialButton
    private lateinit var checkAuto: CheckBox

    /**
     * Serves as the credential key prefix and as the preferred server for discovery. It is blank
     * in add-server mode, and saveValidLogin, handleDiscoveryResult and loginAddableServers can
     * overwrite it.
     */
    private var selectedServer = ""
    /**
     * Set from the ADD_SERVER_MODE extra; it clears the preselected server and hides the trial
     * button.
     */
    private var addServerMode = false
    /**
     * Set from the EMERGENCY_MODE extra; in the code shown it only changes the header text.
     */
    private var emergencyMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        authLogo = findViewById(R.id.imgAuthLogo)
        applyPanelLogo()

        txtServerName = findViewById(R.id.txtServerName)
        txtDeviceInfo = findViewById(R.id.txtDeviceInfo)
        editUser = findViewById(R.id.editUser)
        editPassword = findViewById(R.id.editPassword)
        btnLogin = findViewById(R.id.btnLogin)
        btnTrial = findViewById(R.id.btnTrial)
        checkAuto = findViewById(R.id.checkAutoLogin)

        prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)

        addServerMode = intent.getBooleanExtra("ADD_SERVER_MODE", false)
        emergencyMode = intent.getBooleanExtra("EMERGENCY_MODE", false)

        // The server name comes from the SERVER_NAME extra, otherwise from the last saved "server"
        // preference, otherwise from an empty string. It is normalized so it matches the keys that
        // saveValidLogin writes.
        selectedServer = if (addServerMode) {
            ""
        } else {
            ServerRegistry.normalizeServerName(
                intent.getStringExtra("SERVER_NAME")
                    ?: prefs.getString("server", "")
                    ?: ""
            )
        }

        // The order sets priority: emergency wins over add-server, which wins over the server
        // name. For example, with both flags set the header shows "Emergencia".
        txtServerName.text = when {
            emergencyMode -> "Emergencia"
            addServerMode -> "Adicionar Servidor"
            else -> selectedServer
        }

        // Prefills the fields from the per-server keys that saveValidLogin writes for
        // selectedServer.
        editUser.setText(prefs.getString("${selectedServer}_user", ""))
        editPassword.setText(prefs.getString("${selectedServer}_pass", ""))

        // auto_login is one global flag, not a per-server flag. It is written back only after a
        // discovery that finds at least one access, or after a successful direct login.
        val autoLogin = prefs.getBoolean("auto_login", false)
        checkAuto.isChecked = autoLogin

        // The trial button is hidden once any allowed server already has a saved user
        val currentServerHasSavedLogin = ServerRegistry.getAllowedServers(this).any { server ->
            val user = prefs.getString("${server.name}_user", "").orEmpty()
            user.isNotBlank()
        }
        // Add-server mode hides the trial button even when no saved user exists.
        btnTrial.visibility = if (addServerMode || currentServerHasSavedLogin) View.GONE else View.VISIBLE

        val identity = DeviceIdentity.getOrCreate(this)
        // A blank MAC shows "Indisponivel" instead of an empty ID.
        val visibleMac = identity.macAddress.ifBlank { "Indisponivel" }
        txtDeviceInfo.text = "ID permanente: $visibleMac"
        PanelDeviceReporter.sendFirstOpenIfReady(this)
        PanelConfigManager.refresh(this) { runOnUiThread { applyPanelLogo() } }

        ThemeFocusStyler.attachButton(btnLogin)
        ThemeFocusStyler.attachButton(btnTrial)
        // attachInput returns the password visibility toggle view or null. Only when the toggle
        // exists is it linked into the focus chain below.
        val passwordToggle = ThemeFocusStyler.attachInput(findViewById<TextInputLayout>(R.id.layoutPassword), editPassword)
        ThemeFocusStyler.attachInput(findViewById(R.id.layoutUser), editUser)
        ThemeFocusStyler.attachCheckbox(checkAuto)

        // Explicit focus chain for directional key navigation: user, then password, then the
        // auto-login checkbox, then login. Both buttons move up to the checkbox.
        editUser.nextFocusDownId = editPassword.id
        editPassword.nextFocusUpId = editUser.id
        editPassword.nextFocusDownId = checkAuto.id
        passwordToggle?.let {
            editPassword.nextFocusRightId = it.id
            it.nextFocusLeftId = editPassword.id
            it.nextFocusUpId = editUser.id
            it.nextFocusDownId = checkAuto.id
        }
        checkAuto.nextFocusUpId = editPassword.id
        checkAuto.nextFocusDownId = btnLogin.id
        btnLogin.nextFocusUpId = checkAuto.id
        btnTrial.nextFocusUpId = checkAuto.id

        // Posted so it runs after layout. If either field is blank, focus goes to the user field;
        // otherwise focus goes to login so one press submits the saved credentials.
        btnLogin.post {
            if (editUser.text.isNullOrBlank() || editPassword.text.isNullOrBlank()) {
                editUser.requestFocus()
            } else {
                btnLogin.requestFocus()
            }
        }

        btnLogin.setOnClickListener {
            login()
        }

        btnTrial.setOnClickListener {
            requestTrial()
        }
    }

    private fun applyPanelLogo() {
        PanelLogoLoader.apply(this, authLogo)
    }

    /**
     * Both values are trimmed, so input made only of spaces counts as empty and stops with a toast
     * before any network work.
     */
    private fun login() {
        val user = editUser.text.toString().trim()
        val pass = editPassword.text.toString().trim()

        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Digite usuario e senha", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled during discovery; restoreLoginButton or handleDiscoveryResult
        // enables it again.
        btnLogin.isEnabled = false
        btnLogin.text = "VERIFICANDO..."
        txtServerName.text = "Verificando acessos..."

        // When the registry has no active servers, the panel config is refreshed first.
        // discoverAvailableServers counts again, so a list that is still empty ends with the
        // "Nenhum servidor" message.
        if (ServerRegistry.getActiveServers(this).isEmpty()) {
            btnLogin.text = "SINCRONIZANDO..."
            PanelConfigManager.refresh(this) {
                runOnUiThread { discoverAvailableServers(user, pass) }
            }
        } else {
            discoverAvailableServers(user, pass)
        }
    }

    private fun discoverAvailableServers(user: String, pass: String) {
        val totalServers = ServerRegistry.getActiveServers(this).size
        if (totalServers == 0) {
            restoreLoginButton("Nenhum servidor disponivel no painel")
            return
        }

        // The progress label starts at 0/total; onProgress then replaces it with the checked count
        // reported by the discovery manager.
        btnLogin.text = "VERIFICANDO 0/$totalServers"
        txtServerName.text = "Verificando acessos..."

        CompatibleServerDiscoveryManager.discover(
            context = this,
            user = user,
            password = pass,
            preferredServer = selectedServer,
            forceRefresh = false,
            onProgress = { checked, total ->
                runOnUiThread {
                    // Discovery callbacks can arrive after the activity has started finishing, so
                    // the views are touched only while it is alive.
                    if (!isFinishing && !isDestroyed) {
                        btnLogin.text = "VERIFICANDO $checked/$total"
                    }
                }
            },
            onComplete = { result ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        handleDiscoveryResult(result)
                    }
                }
            }
        )
    }

    /**
     * An empty access list is the only failure case and restores the button. Any other result
     * leaves this screen.
     */
    private fun handleDiscoveryResult(result: CompatibleServerDiscoveryManager.DiscoveryResult) {
        if (result.accesses.isEmpty()) {
            restoreLoginButton("Nao foi possivel validar o acesso. Confira usuario, senha e conexao dos servidores.")
            return
        }
        prefs.edit().putBoolean("auto_login", checkAuto.isChecked).apply()

        val allowedServers = ServerRegistry.getAllowedServers(this)
        // Keeps the allowed servers whose ServerCredentialStore entry has both a user and a
        // password, with one entry per server name.
        val savedAccounts = allowedServers.filter { server ->
            val credential = ServerCredentialStore.read(this, server.name)
            credential.user.isNotBlank() && credential.password.isNotBlank()
        }.distinctBy { it.name }

        val lastServer = ServerRegistry.normalizeServerName(prefs.getString("server", "").orEmpty())
        // Uses the access on selectedServer if discovery returned one, otherwise the first access.
        // first() cannot throw here because the empty case returned above.
        val access = result.accesses.firstOrNull { it.server == selectedServer }
            ?: result.accesses.first()

        // Switches the session only when no last server is stored or the last server has no
        // complete saved account. For example, if the last server is "A" and "A" has saved
        // credentials, the current session is kept here.
        if (lastServer.isBlank() || savedAccounts.none { it.name == lastServer }) {
            ActiveServerSession.select(this, access.server, resetMemoryContent = true)
        }

        btnLogin.isEnabled = true
        btnLogin.text = "ENTRAR"

        // With exactly one saved account, the app goes straight home on that server, even if it
        // differs from the session chosen above. With zero or several accounts, the server picker
        // opens instead.
        if (savedAccounts.size == 1) {
            val target = savedAccounts.first().name
            selectedServer = target
            ActiveServerSession.select(this, target, resetMemoryContent = true)
            ContentPreloadManager.preloadForActiveServer(this)
            Toast.makeText(this, "Acesso encontrado em $target", Toast.LENGTH_SHORT).show()
            openHome()
            return
        }

        Toast.makeText(this, "${savedAccounts.size} servidores disponiveis", Toast.LENGTH_SHORT).show()
        val intent = Intent(this, ServerActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing ServerActivity. NO_ANIMATION together with
        // overridePendingTransition(0, 0) after finish suppresses both transition animations.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    private fun restoreLoginButton(message: String) {
        btnLogin.isEnabled = true
        btnLogin.text = "ENTRAR"
        txtServerName.text = if (addServerMode) "Adicionar Servidor" else selectedServer
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Builds the try order from three lists: addable servers first, then active servers missing a
     * saved user or password, then all active servers. distinctBy keeps the first occurrence.
     * Example: addable [B], active [A, B, C], with only A complete, gives pending [B, C] and
     * result [B, C, A].
     */
    private fun addLoginCandidates(): List<IptvServer> {
        val activeServers = ServerRegistry.getActiveServers(this)
        val pending = activeServers.filter { server ->
            val savedUser = prefs.getString("${server.name}_user", "").orEmpty()
            if (savedUser.isBlank()) return@filter true

            val savedPassword = prefs.getString("${server.name}_pass", "").orEmpty()
            savedPassword.isBlank()
        }
        return (ServerRegistry.getAddableServers(this) + pending + activeServers).distinctBy { it.name }
    }

    /**
     * Tries the URLs one at a time, each callback starting the next index. Success needs an HTTP
     * success response and user_info.auth == 1; any other response or a network failure moves on.
     * Example: with three URLs where the first two fail, the third is tried; if it also fails,
     * index 3 is out of range and the error toast is shown.
     */
    private fun loginServerUrls(
        user: String,
        pass: String,
        serverUrls: List<String>,
        index: Int
    ) {
        if (index !in serverUrls.indices) {
            btnLogin.isEnabled = true
            btnLogin.text = "ENTRAR"
            Toast.makeText(this, "Usuario ou senha invalidos ou DNS indisponivel", Toast.LENGTH_LONG).show()
            return
        }

        val serverUrl = serverUrls[index]
        btnLogin.text = "CONECTANDO..."

        val api = RetrofitClient.createFast(serverUrl)

        api.login(user, pass).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                if (response.isSuccessful && response.body()?.user_info?.auth == 1) {
                    btnLogin.isEnabled = true
                    btnLogin.text = "ENTRAR"
                    saveValidLogin(user, pass, serverUrl, response.body())
                    // openHome waits for the panel link report to finish. The discovery started
                    // inside it has no callbacks and runs alongside preloading.
                    saveDeviceLoginLink(user, pass) {
                        CompatibleServerDiscoveryManager.discover(
                            context = this@AuthActivity,
                            user = user,
                            password = pass,
                            preferredServer = selectedServer
                        )
                        ContentPreloadManager.preloadForActiveServer(this@AuthActivity)
                        openHome()
                    }
                } else {
                    loginServerUrls(user, pass, serverUrls, index + 1)
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                loginServerUrls(user, pass, serverUrls, index + 1)
            }
        })
    }

    /**
     * Walks two indices, a server index and a URL index within that server. A server with an empty
     * urls list falls back to its single url. Running out of URLs moves to the next server at URL
     * 0, and blank URLs are skipped. Example: servers X(a, b) and Y(c) are tried as a, b, then c.
     */
    private fun loginAddableServers(
        user: String,
        pass: String,
        servers: List<IptvServer>,
        serverIndex: Int,
        dnsIndex: Int
    ) {
        // An empty list gets its own message, kept separate from the message shown when every
        // server was tried and failed.
        if (servers.isEmpty()) {
            btnLogin.isEnabled = true
            btnLogin.text = "ENTRAR"
            Toast.makeText(this, "Nenhum servidor novo disponivel", Toast.LENGTH_LONG).show()
            return
        }

        if (serverIndex !in servers.indices) {
            btnLogin.isEnabled = true
            btnLogin.text = "ENTRAR"
            Toast.makeText(this, "Usuario ou senha invalidos nos servidores disponiveis", Toast.LENGTH_LONG).show()
            return
        }

        val server = servers[serverIndex]
        val urls = server.urls.ifEmpty { listOf(server.url) }
        if (dnsIndex !in urls.indices) {
            loginAddableServers(user, pass, servers, serverIndex + 1, 0)
            return
        }

        val serverUrl = urls[dnsIndex]
        if (serverUrl.isBlank()) {
            loginAddableServers(user, pass, servers, serverIndex, dnsIndex + 1)
            return
        }
        txtServerName.text = "Verificando acessos..."
        val api = RetrofitClient.createFast(serverUrl)

        api.login(user, pass).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                if (response.isSuccessful && response.body()?.user_info?.auth == 1) {
                    // Set before saveValidLogin, because that method writes every key under
                    // selectedServer.
                    selectedServer = server.name
                    btnLogin.isEnabled = true
                    btnLogin.text = "ENTRAR"
                    saveValidLogin(user, pass, serverUrl, response.body())
                    saveDeviceLoginLink(user, pass) {
                        CompatibleServerDiscoveryManager.discover(
                            context = this@AuthActivity,
                            user = user,
                            password = pass,
                            preferredServer = selectedServer
                        )
                        ContentPreloadManager.preloadForActiveServer(this@AuthActivity)
                        openHome()
                    }
                } else {
                    loginAddableServers(user, pass, servers, serverIndex, dnsIndex + 1)
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                loginAddableServers(user, pass, servers, serverIndex, dnsIndex + 1)
            }
        })
    }

    private fun saveValidLogin(
        user: String,
        pass: String,
        serverUrl: String,
        loginResponse: LoginResponse?
    ) {
        // The previous server is read before the edit below overwrites it; otherwise the
        // cache-clearing check could not detect a switch.
        val lastServer = ServerRegistry.normalizeServerName(prefs.getString("server", "").orEmpty())
        selectedServer = ServerRegistry.normalizeServerName(selectedServer)
        ServerRegistry.markServerAllowed(this, selectedServer)
        // Switching to another server invalidates the cached content
        if (lastServer.isNotBlank() && lastServer != selectedServer) {
            LivePreloadStore.cache.clear()
            MoviePreloadStore.cache.clear()
            SeriesPreloadStore.cache.clear()
            // Clears the three in-memory preload stores and the disk cache together, so content
            // from the old server is not reused in any of them.
            ContentDiskCache.clearAll(this)
        }
        val expDateRaw = loginResponse?.user_info?.exp_date

        val dateText = formatExpireDate(expDateRaw)

        // A single batched edit stores the account under the new server, makes it both the current
        // and the automatic server, and removes the trial markers "access_type" and
        // "trial_expires_at".
        prefs.edit()
            .putString("server", selectedServer)
            .putString("auto_server", selectedServer)
            .putString("server_display_name", selectedServer)
            .putString("${selectedServer}_display_name", selectedServer)
            .putString("${selectedServer}_user", user)
            .putString("${selectedServer}_pass", pass)
            .putString("${selectedServer}_url", serverUrl)
            .putString("account_expire", dateText)
            .putBoolean("auto_login", checkAuto.isChecked)
            .remove("access_type")
            .remove("trial_expires_at")
            .apply()

        Toast.makeText(this, "Login realizado", Toast.LENGTH_SHORT).show()
    }

    /**
     * Treats exp_date as Unix seconds and multiplies by 1000 to get milliseconds for Date. A null,
     * blank or non-numeric value such as "abc" yields "--", because runCatching absorbs the parse
     * exception. The date is formatted as dd/MM/yyyy.
     */
    private fun formatExpireDate(expDateRaw: String?): String {
        if (expDateRaw.isNullOrBlank()) return "--"

        return runCatching {
            SimpleDateFormat(
                "dd/MM/yyyy",
                Locale.getDefault()
            ).format(Date(expDateRaw.toLong() * 1000))
        }.getOrDefault("--")
    }

    /**
     * The button is disabled at once so repeated presses cannot send several requests. It is
     * enabled again, with the label "TESTE AGORA", on either failure path below.
     */
    private fun requestTrial() {
        btnTrial.isEnabled = false
        btnTrial.text = "AGUARDE..."

        val identity = DeviceIdentity.getOrCreate(this)
        // The device ID and MAC are stored locally before the panel is contacted, so they persist
        // whatever the report result is.
        getSharedPreferences("garbevan_trial", MODE_PRIVATE).edit()
            .putString("trial_device_id", identity.deviceId)
            .putString("trial_mac", identity.macAddress)
            .apply()
        Toast.makeText(this, "Teste solicitado. Buscando acesso...", Toast.LENGTH_SHORT).show()
        PanelDeviceReporter.sendTrialRequestIfReady(this) { sent ->
            runOnUiThread {
                if (!sent) {
                    btnTrial.isEnabled = true
                    btnTrial.text = "TESTE AGORA"
                    Toast.makeText(this, "Nao foi possivel falar com o painel.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }

                // Waits 1800 ms after the panel accepts the request before asking
                // RemoteAccessManager to apply the trial. When it succeeds, the button stays
                // disabled and the dialog takes over.
                btnTrial.postDelayed({
                    RemoteAccessManager.checkAndApply(this, trialRequest = true) { ok, message ->
                        runOnUiThread {
                            if (ok) {
                                showTrialAccessDialog()
                            } else {
                                btnTrial.isEnabled = true
                                btnTrial.text = "TESTE AGORA"
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }, 1800L)
            }
        }
    }

    private fun showTrialAccessDialog() {
        // This local variable reads the same "garbevan_login" file as the field, which
        // RemoteAccessManager has just updated.
        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)
        val account = resolveCurrentAccount(prefs)
        val server = account.first
        val user = account.second
        // The display name falls back in order: the per-server display name, then the global
        // server_display_name, then the server key. A blank result also becomes the server key.
        val displayName = prefs.getString("${server}_display_name", prefs.getString("server_display_name", server))
            ?.ifBlank { server } ?: server
        val userText = user.ifBlank { "Nao informado" }

        GarbevanMessageDialog.show(
            context = this,
            title = "Teste liberado",
            message = TrialSuccessMessage.render(this, userText, displayName),
            positiveText = "COPIAR E ENTRAR",
            negativeText = "ENTRAR",
            onPositive = {
                if (user.isNotBlank()) {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Usuario Ultimate", user))
                    Toast.makeText(this, "Usuario copiado", Toast.LENGTH_SHORT).show()
                }
                openHome(trialJustApplied = true)
            },
            onNegative = {
                openHome(trialJustApplied = true)
            }
        )
    }

    /**
     * Candidates are the normalized "server" and "auto_server" values; linkedSetOf removes
     * duplicates and keeps order, then blank values are dropped. The first candidate with a
     * non-blank user wins. Example: if server "A" has no user and auto_server "B" has user "u1",
     * the result is (B, u1).
     */
    private fun resolveCurrentAccount(loginPrefs: SharedPreferences): Pair<String, String> {
        val candidates = linkedSetOf(
            ServerRegistry.normalizeServerName(loginPrefs.getString("server", "").orEmpty()),
            ServerRegistry.normalizeServerName(loginPrefs.getString("auto_server", "").orEmpty())
        ).mapNotNull { key -> key.takeIf { it.isNotBlank() } }

        for (key in candidates) {
            val user = loginPrefs.getString("${key}_user", "").orEmpty().trim()
            if (user.isNotBlank()) {
                return key to user
            }
        }

        // When no candidate has a user, the first candidate, or an empty string, is paired with
        // the "trial_home_notice_user" value.
        val primaryServer = candidates.firstOrNull().orEmpty()
        val fallbackUser = loginPrefs.getString("trial_home_notice_user", "").orEmpty().trim()
        return primaryServer to fallbackUser
    }

    /**
     * The link is written to "garbevan_device" before the report, and force = true is passed to
     * the reporter. The send result is ignored, so onDone runs on the UI thread whatever happens.
     */
    private fun saveDeviceLoginLink(user: String, pass: String, onDone: () -> Unit) {
        val identity = DeviceIdentity.getOrCreate(this)
        getSharedPreferences("garbevan_device", MODE_PRIVATE).edit()
            .putString("linked_user", user)
            .putString("linked_server", selectedServer)
            .putString("linked_device_id", identity.deviceId)
            .putString("linked_mac", identity.macAddress)
            .apply()

        PanelDeviceReporter.sendLoginLinkIfReady(this, user, pass, selectedServer, force = true) { _ ->
            runOnUiThread { onDone() }
        }
    }

    internal fun openHome(trialJustApplied: Boolean = false) {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the task, so back navigation from home cannot return to
        // this screen. FORCE_SYNC is always set, while the trial extra is added only when
        // requested.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("FORCE_SYNC", true)
        if (trialJustApplied) {
            intent.putExtra("GARBEVAN_TRIAL_JUST_APPLIED", true)
        }
        startActivity(intent)
        finish()
    }
}
