/*
 * Edits the saved login for one server, reusing the sign-in layout. onCreate picks the server and
 * fills the fields from SharedPreferences. The save button starts validateAndSave, which walks the
 * server's URLs one at a time through asynchronous Retrofit login calls. The first URL that
 * accepts the credentials leads to persistValidatedLogin, which stores them under a lock, clears
 * per-account caches if they changed, starts background sync and closes the screen. selectedServer
 * and loginPrefs are set in onCreate and must exist before any click handler runs.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.garbevan.ultimate.network.LoginResponse
import com.garbevan.ultimate.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditAccountActivity : GarbevanActivity() {

    private lateinit var loginPrefs: SharedPreferences
    private lateinit var selectedServer: String
    private lateinit var txtServerName: TextView
    private lateinit var editUser: TextInputEditText
    private lateinit var editPassword: TextInputEditText
    private lateinit var checkAuto: CheckBox
    private lateinit var btnSalvar: MaterialButton
    private lateinit var btnTrial: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        MobileSettingsLayout.prepareWindow(this)
        PanelLogoLoader.apply(this, findViewById(R.id.imgAuthLogo))

        txtServerName = findViewById(R.id.txtServerName)
        editUser = findViewById(R.id.editUser)
        editPassword = findViewById(R.id.editPassword)
        btnSalvar = findViewById(R.id.btnLogin)
        btnTrial = findViewById(R.id.btnTrial)
        checkAuto = findViewById(R.id.checkAutoLogin)
        loginPrefs = getSharedPreferences("garbevan_login", Context.MODE_PRIVATE)

        // The server comes from the intent extra first, then the saved "server" preference, then
        // the "SUPER 4K" default. It is normalized so that the per-server preference keys built
        // from it line up with those written elsewhere.
        selectedServer = ServerRegistry.normalizeServerName(
            intent.getStringExtra("SERVER_NAME")
                ?: loginPrefs.getString("server", "SUPER 4K")
                ?: "SUPER 4K"
        )
        txtServerName.text = selectedServer

        // Credentials are keyed by server name, for example "SUPER 4K_user", so each server keeps
        // its own user and password.
        editUser.setText(loginPrefs.getString("${selectedServer}_user", ""))
        editPassword.setText(loginPrefs.getString("${selectedServer}_pass", ""))
        checkAuto.isChecked = loginPrefs.getBoolean("auto_login", false)

        // The layout is shared with the sign-in screen, so the main button is relabelled and the
        // trial button is hidden.
        btnSalvar.text = "SALVAR"
        btnTrial.visibility = View.GONE

        ThemeFocusStyler.attachButton(btnSalvar)
        val toggleFocus = ThemeFocusStyler.attachInput(findViewById(R.id.layoutPassword), editPassword)
        ThemeFocusStyler.attachInput(findViewById(R.id.layoutUser), editUser)
        ThemeFocusStyler.attachCheckbox(checkAuto)

        // Sets an explicit D-pad focus order: user, password, optional toggle, checkbox, save. The
        // toggle links are skipped when attachInput returns null.
        editUser.nextFocusDownId = editPassword.id
        editPassword.nextFocusUpId = editUser.id
        editPassword.nextFocusDownId = checkAuto.id
        toggleFocus?.apply {
            editPassword.nextFocusRightId = id
            nextFocusLeftId = editPassword.id
            nextFocusUpId = editUser.id
            nextFocusDownId = checkAuto.id
        }
        checkAuto.nextFocusUpId = editPassword.id
        checkAuto.nextFocusDownId = btnSalvar.id
        btnSalvar.nextFocusUpId = checkAuto.id

        // Posting the call waits until the view is laid out, so the focus request takes effect.
        btnSalvar.post { btnSalvar.requestFocus() }
        btnSalvar.setOnClickListener { validateAndSave() }
    }

    private fun validateAndSave() {
        val existingCredentials = ServerCredentialStore.read(this, selectedServer)
        // A blank field falls back to the stored value, so the user can leave the password empty
        // to keep it. The toast appears only when both the typed and the stored value are blank.
        val user = editUser.text.toString().trim().ifBlank { existingCredentials.user }
        val pass = editPassword.text.toString().trim().ifBlank { existingCredentials.password }
        if (user.isBlank() || pass.isBlank()) {
            Toast.makeText(this, "Digite usuario e senha", Toast.LENGTH_SHORT).show()
            return
        }

        val urls = ServerRegistry.getServerUrls(this, selectedServer)
        if (urls.isEmpty()) {
            Toast.makeText(this, "Servidor sem DNS disponivel", Toast.LENGTH_LONG).show()
            return
        }

        // The button stays disabled for the whole URL chain, which stops a second chain from
        // starting. Only the failure paths enable it again.
        btnSalvar.isEnabled = false
        btnSalvar.text = "VALIDANDO..."
        validateUrl(user, pass, urls, 0)
    }

    // Tries each server URL in turn until one accepts the credentials.
    private fun validateUrl(user: String, pass: String, urls: List<String>, index: Int) {
        // Running past the last index means every URL rejected the login or failed. For example,
        // with two URLs, indexes 0 and 1 fail and index 2 is outside 0..1.
        if (index !in urls.indices) {
            btnSalvar.isEnabled = true
            btnSalvar.text = "SALVAR"
            Toast.makeText(this, "Usuario ou senha invalidos", Toast.LENGTH_LONG).show()
            return
        }

        RetrofitClient.createFast(urls[index]).login(user, pass).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val body = response.body()
                // A URL is accepted only when the HTTP call succeeded and user_info.auth equals 1.
                // A null body or any other auth value moves on to the next URL, just like a
                // network failure.
                if (response.isSuccessful && body?.user_info?.auth == 1) {
                    persistValidatedLogin(user, pass, urls[index], body)
                } else {
                    validateUrl(user, pass, urls, index + 1)
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                validateUrl(user, pass, urls, index + 1)
            }
        })
    }

    private fun persistValidatedLogin(
        user: String,
        pass: String,
        serverUrl: String,
        body: LoginResponse
    ) {
        // The old values are read before saving so that a credential change can be detected
        // afterwards.
        val previousUser = loginPrefs.getString("${selectedServer}_user", "").orEmpty()
        val previousPassword = loginPrefs.getString("${selectedServer}_pass", "").orEmpty()
        // The flag passed below is true when the globally selected server is this one or no server
        // is selected yet.
        val currentServer = ServerRegistry.normalizeServerName(loginPrefs.getString("server", "") ?: "")
        val expireDate = formatExpireDate(body.user_info?.exp_date)

        // Saving, marking the server as allowed and queueing the sync run inside one lock, so they
        // happen as a unit. The lambda's Boolean becomes saved.
        val saved = CredentialSyncCoordinator.withLock {
            val result = ServerCredentialStore.saveValidated(
                this,
                selectedServer,
                user,
                pass,
                serverUrl,
                expireDate,
                selectedServer,
                checkAuto.isChecked,
                currentServer == selectedServer || currentServer.isBlank(),
                "app"
            )
            if (result) {
                ServerRegistry.markServerAllowed(this, selectedServer)
                PanelDeviceReporter.queueCredentialSync(this, selectedServer, user, pass, expireDate)
            }
            result
        }
        if (!saved) {
            btnSalvar.isEnabled = true
            btnSalvar.text = "SALVAR"
            Toast.makeText(this, "Nao foi possivel salvar o acesso", Toast.LENGTH_LONG).show()
            return
        }

        // Caches and the payment session are reset only when the user or the password actually
        // changed.
        if (previousUser != user || previousPassword != pass) {
            invalidateAccountMemoryCaches(previousUser, user)
            ContentPreloadManager.resetTransientStateForServerSwitch()
            PixRenewalManager.invalidateSessionForCredentialChange(this)
        }

        // The callback uses applicationContext because finish() below closes the activity before
        // the callback can run. Compatible-server discovery runs whether or not linking succeeded.
        PanelDeviceReporter.sendLoginLinkIfReady(this, user, pass, selectedServer, expireDate, true) { linked ->
            if (linked) {
                RemoteAccessManager.checkStatusAndApply(applicationContext, false, syncReason = "credential_edit") {}
            }
            CompatibleServerDiscoveryManager.discover(applicationContext, user, pass, selectedServer)
        }

        Toast.makeText(this, "Conta atualizada!", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Drops cached preload entries for the old and the new user. Keys start with
     * "server|url|user". For server "X", stored URL "u" and users "a" then "b", the prefixes are
     * "X|u|a" and "X|u|b". Blank names are dropped, and if the user name did not change, setOf
     * leaves only one prefix.
     */
    private fun invalidateAccountMemoryCaches(previousUser: String, currentUser: String) {
        val serverUrlName = loginPrefs.getString("${selectedServer}_url", "").orEmpty()
        val users = setOf(previousUser, currentUser).filter { it.isNotBlank() }
        val accountPrefixes = users.map { user -> "$selectedServer|$serverUrlName|$user" }

        // filter copies the matching keys into a new list first, so removing entries does not
        // change the key set while it is being iterated.
        LivePreloadStore.cache.keys
            .filter { cacheKey -> accountPrefixes.any { prefix -> cacheKey.startsWith(prefix) } }
            .forEach { LivePreloadStore.cache.remove(it) }

        MoviePreloadStore.cache.keys
            .filter { cacheKey -> accountPrefixes.any { prefix -> cacheKey.startsWith(prefix) } }
            .forEach { MoviePreloadStore.cache.remove(it) }
        // MoviePreloadStore also tracks keys that are still loading. These are cleared with the
        // same prefix match.
        MoviePreloadStore.loadingKeys.removeAll { cacheKey ->
            accountPrefixes.any { prefix -> cacheKey.startsWith(prefix) }
        }

        SeriesPreloadStore.cache.keys
            .filter { cacheKey -> accountPrefixes.any { prefix -> cacheKey.startsWith(prefix) } }
            .forEach { SeriesPreloadStore.cache.remove(it) }
    }

    /**
     * exp_date is read as Unix seconds and multiplied by 1000 to get milliseconds for Date. A
     * null, blank or non-numeric value gives an empty string.
     */
    private fun formatExpireDate(rawTimestamp: String?): String {
        if (rawTimestamp.isNullOrBlank()) return ""
        return try {
            val date = Date(rawTimestamp.toLong() * 1000)
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date)
        } catch (_: Throwable) {
            ""
        }
    }
}
